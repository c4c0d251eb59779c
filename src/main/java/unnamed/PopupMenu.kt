/*
 * Builds a drop-down PopupWindow from the pop_menu layout with three entries: feedback, help and
 * connect guide. The constructor inflates the layout, wires each entry's click to a handler and
 * configures the window. After that, showPopup opens it under the stored anchor view. Each handler
 * first dismisses the popup and then starts another screen through the given Context, so the menu
 * does not stay open behind that screen.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.content.res.ResourcesCompat
import com.dalnonia.transfer.R
import com.dalnonia.transfer.mine.FeedbackActivity

class PopupMenu(context: Context, anchorView: View?) {

    var popupWindow: PopupWindow? = null
    var anchorView: View?

    init {
        this.anchorView = anchorView
        val root = View.inflate(context, R.layout.pop_menu, null)
        popupWindow = PopupWindow(context)
        val menuFeedback: LinearLayout= root.findViewById(R.id.menu_feedback)
        menuFeedback.setOnClickListener {
            onFeedbackClick(context, it)
        }

        val menuHelp: LinearLayout = root.findViewById(R.id.menu_help)
        menuHelp.setOnClickListener {
            onHelpClick(context, it)
        }

        val menuConnect: LinearLayout = root.findViewById(R.id.menu_connect)
        menuConnect.setOnClickListener {
            onConnectClick(context, it)
        }

        popupWindow!!.contentView = root
        // Focusable lets the popup take key events such as back. Outside touches, together with
        // the background drawable, let a tap outside close the popup.
        popupWindow!!.isFocusable = true
        popupWindow!!.isOutsideTouchable = true
        val background = ResourcesCompat.getDrawable(context.resources, R.drawable.transparent_bg, null)
        popupWindow!!.setBackgroundDrawable(background)
        // Wrap-content sizing makes the window as large as the inflated layout.
        popupWindow!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    fun onFeedbackClick(context: Context, view: View?) {
        dismissPopup()
        context.startActivity(Intent(context, FeedbackActivity::class.java))
    }

    fun onHelpClick(context: Context, view: View?) {
        dismissPopup()
        val title = context.getString(R.string.help)
        AppLauncher.openHelpPage(context, "https://www.vendor.example/faq/whatsapp-transfer-on-phone.html", title)
    }

    fun onConnectClick(context: Context, view: View?) {
        dismissPopup()
        // The guide address comes from AppInfoProvider for this Context rather than being fixed
        // here.
        val url = AppInfoProvider.getConnectGuideUrl(context)
        val title = context.getString(R.string.usb_connect_title)
        AppLauncher.openConnectGuide(context, url, title)
    }

    fun dismissPopup() {
        // Dismissing only while showing makes repeated calls harmless.
        if(popupWindow != null && popupWindow!!.isShowing) {
            popupWindow!!.dismiss()
        }
    }

    fun showPopup() {
        if(popupWindow != null) {
            popupWindow!!.showAsDropDown(anchorView)
        }
    }
}
