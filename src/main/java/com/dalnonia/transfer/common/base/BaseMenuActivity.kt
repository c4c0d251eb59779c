/*
 * Base screen with a back button, a title and an optional popup-menu button above a content frame.
 * Subclasses put their layout in with setLayoutWithTitle and handle back in onBackAction. The view
 * fields are only looked up in onCreate, so earlier calls to the setters do nothing through the
 * null-safe calls.
 */
package com.dalnonia.transfer.common.base

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import unnamed.PopupMenu

abstract class BaseMenuActivity : BaseActivity() {
    var titleView: TextView? = null
    var menuButton: ImageButton? = null
    var contentContainer: FrameLayout? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_base_menu)
        findViewById<ImageButton>(R.id.base_menu_back).setOnClickListener {
            onBackAction()
        }

        menuButton = findViewById(R.id.base_menu_menu)
        menuButton?.setOnClickListener {
            // A new popup, anchored to the menu button, is built on each click.
            PopupMenu(this, menuButton).showPopup()
        }
        titleView = findViewById(R.id.base_menu_title)
        contentContainer = findViewById(R.id.base_menu_content)
    }

    fun setLayoutWithTitle(layoutId: Int, isShowMenu: Boolean, title: String) {
        titleView?.setText(title)
        // Clearing first makes repeated calls replace the content instead of stacking layouts.
        contentContainer?.removeAllViews()
        contentContainer?.addView(View.inflate(this, layoutId, null))
        menuButton?.setVisibility(if (isShowMenu) View.VISIBLE else View.GONE)
    }

    fun setTitleText(title: String) {
        titleView?.setText(title)
    }

    abstract fun onBackAction()
}
