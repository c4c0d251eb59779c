/*
 * A guide screen that shows the act_find_guide layout under a title. Its close button and its back
 * action both just call onBackPressed.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity

class CloseFindGuideActivity : BaseMenuActivity(), View.OnClickListener {
    override fun onBackAction() {
        onBackPressed()
    }

    /**
     * This must run after setLayoutWithTitle has set the layout, or findViewById will find no
     * button.
     */
    fun initCloseButton() {
        findViewById<Button>(R.id.find_guide_close_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.find_guide_close_btn -> {
                onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleString = getString(R.string.step_transfer_text)
        setLayoutWithTitle(R.layout.act_find_guide, true, titleString)
        initCloseButton()
    }
}
