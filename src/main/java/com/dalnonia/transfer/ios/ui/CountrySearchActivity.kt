/*
 * Lets the user pick a country from a list passed in by the caller, and returns the choice as an
 * activity result. The full list arrives in the launching intent, fills the adapter and is kept by
 * initViews. Typing forwards that list with the query to SearchVM, and whatever SearchVM posts to
 * its observed countries LiveData replaces the adapter contents; clearing the text restores the
 * full list. A tap on a row finishes with RESULT_OK and that row's Country. After it resumes, the
 * activity also reacts to USB connection events from UsbConnectReceiver with toasts, an
 * install-empty dialog and a detach dialog.
 */
package com.dalnonia.transfer.ios.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.adapter.CountryAdapter
import com.dalnonia.transfer.ios.connect.UsbConnectReceiver
import com.dalnonia.transfer.ios.model.Country
import com.dalnonia.transfer.ios.vm.SearchVM
import unnamed.AppSelectionManager
import unnamed.Logger
import unnamed.UsbConnectListener

class CountrySearchActivity : BaseActivity(), View.OnClickListener {
    var searchVM: SearchVM? = null
    var countryAdapter: CountryAdapter? = null

    /**
     * Holds only the detach dialog, so onAttached can dismiss it later; the install-empty dialog
     * stays local and is never stored here.
     */
    private var dialog: BaseDialog? = null

    /**
     * Only the back button is wired to this listener, in initViews.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.country_search_back) {
            this.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_country_search)
        // initViews runs first, so countryAdapter exists before the observer set up in
        // initViewModel can deliver a list; until searchVM is assigned, the text watcher's call on
        // it does nothing.
        initViews()
        initViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Each resume registers the same connectListener instance.
        UsbConnectReceiver.getInstance().registerOnConnectStateChangeListener(connectListener)
    }

    fun initViewModel() {
        searchVM = ViewModelProvider(this).get(SearchVM::class.java)
        // A null value is ignored and leaves the current list on screen.
        searchVM?.countries?.observe(this, object : Observer<List<Country>> {
            override fun onChanged(countries: List<Country>?) {
                if (countries != null) countryAdapter?.setList(countries)
            }
        })
    }

    fun initViews() {
        val backBtn: ImageButton = findViewById(R.id.country_search_back)
        backBtn.setOnClickListener(this)

        val countrySearchRv: RecyclerView = findViewById(R.id.search_country_rv)
        countrySearchRv.layoutManager = LinearLayoutManager(this)
        countrySearchRv.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        countryAdapter = CountryAdapter(ArrayList())
        countrySearchRv.adapter = countryAdapter

        // Precondition: the launching intent carries a parcelable Country list under the key list;
        // this captured full list feeds both the first display and every search.
        val countries: MutableList<Country> =
            intent.getParcelableArrayListExtra<Country>("list") as MutableList<Country>
        // The position indexes the adapter's current data, which may be a filtered list, so the
        // returned Country is the row that was tapped, not the one at that position in the full
        // list.
        countryAdapter?.setOnItemClickListener { adapter, view, position ->
            val country: Country = countryAdapter!!.data[position] as Country
            val intent = Intent()
            intent.putExtra("country", country)
            // The chosen country goes back to the caller as extra country with RESULT_OK, and
            // finish closes the screen.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        countryAdapter?.setList(countries)
        val searchEt: EditText = findViewById(R.id.search_country_et)
        searchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Both branches start from the full captured list, so deleting characters widens the
            // results again instead of narrowing an already filtered list. Example: typing ab and
            // then deleting b searches the full list for a.
            override fun afterTextChanged(editable: Editable?) {
                val input: String = editable.toString()
                // An empty query skips SearchVM and puts the full list straight back.
                if (TextUtils.isEmpty(input)) countryAdapter?.setList(countries)
                else searchVM?.search(countries, input)
            }

        })
    }

    fun showUsbDetachedDialog(deviceName: String) {
        val contentView: View = View.inflate(this, R.layout.dialog_usb_detached, null)
        val builder = BaseDialog.Builder(this)
        builder.setView(contentView)
        // Kept in the field rather than a local, so onAttached can dismiss it when a device
        // attaches.
        dialog = builder.create()
        val contentTv: TextView? = contentView.findViewById(R.id.tv_detach_content)
        // The name is wrapped in curly quotes before formatting, so the quoted text can be found
        // in the message and coloured as one span. Example: the name Phone becomes a
        // seven-character string, and the span runs from its index to index plus seven.
        val deviceNameText = "“$deviceName”"
        val contentText: String =
            this.getString(R.string.usb_dialog_detach_content, deviceNameText)
        val index = contentText.indexOf(deviceNameText)
        val spanStr = SpannableStringBuilder()
        spanStr.append(contentText)
        spanStr.setSpan(
            ForegroundColorSpan(
                this.resources.getColor(R.color.light_blue)
            ), index, index + deviceNameText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        contentTv?.text = spanStr

        // The button closes the dialog, broadcasts the stop action for the USB service, and opens
        // MainActivity.
        contentView.findViewById<TextView>(R.id.btn_detach_out).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                dialog?.dismiss()
                this@CountrySearchActivity.sendBroadcast(Intent("com.tenor.share.stop.usb.service"))
                this@CountrySearchActivity.startActivity(Intent(this@CountrySearchActivity, MainActivity::class.java))
            }
        })
        dialog?.show()
    }

    fun showInstallEmptyDialog() {
        // The application name must not be null here, because it is both formatted into the
        // message and searched for to place the coloured span.
        val appName = AppSelectionManager.getInstance().getName(this)!!
        val contentView: View = View.inflate(this, R.layout.dialog_install_empty, null)
        val builder = BaseDialog.Builder(this)
        builder.setView(contentView)
        val dialog: BaseDialog = builder.create()
        val contentTv: TextView? = contentView.findViewById(R.id.tv_install_empty_content)

        val content: String =
            this.getString(R.string.usb_dialog_install_empty_content, appName)
        val index = content.indexOf(appName)
        val spanStr = SpannableStringBuilder()
        spanStr.append(content)
        spanStr.setSpan(
            ForegroundColorSpan(
                this.resources.getColor(R.color.light_blue)
            ), index, index + appName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        contentTv?.text = spanStr

        // Tapping the button only dismisses this local dialog.
        contentView.findViewById<TextView>(R.id.btn_install_empty)
            .setOnClickListener(DismissClickListener(dialog))
        dialog.show()
    }

    /**
     * Created once with the activity, so every registration in onResume passes the same object.
     */
    private val connectListener: UsbConnectListener = ConnectStateListener()

    private inner class ConnectStateListener : UsbConnectListener {
        override fun onFailed() {
            showToastMessage(R.string.usb_connect_failed)
            Logger.getInstance().log("onFailed: CountrySearchActivity")
        }

        override fun onRequest() {
            Logger.getInstance().log("onRequest: CountrySearchActivity")
        }

        // Success is always announced; the install-empty dialog opens only when supportApp is
        // false.
        override fun onSuccess(uuid: String, supportApp: Boolean) {
            showToastMessage(getString(R.string.usb_connect_success))
            if (!supportApp) {
                showInstallEmptyDialog()
            }
            Logger.getInstance().log("onSuccess: CountrySearchActivity:uuid:$uuid==$supportApp")
        }

        // Handled like onSuccess but logs the new id; oldId is not used.
        override fun onDeviceChange(oldId: String, newId: String, supportApp: Boolean) {
            showToastMessage(getString(R.string.usb_connect_success))
            if (!supportApp) {
                showInstallEmptyDialog()
            }
            Logger.getInstance().log("onDeviceChange: CountrySearchActivity:uuid:$newId==$supportApp")
        }

        override fun onAttached() {
            // Only the stored detach dialog is considered, and it is dismissed only when isAdded
            // is true.
            if (this@CountrySearchActivity.dialog != null) {
                val dialog: BaseDialog? = this@CountrySearchActivity.dialog
                if (dialog != null && dialog.isAdded) {
                    dialog.dismiss()
                }
            }

            Logger.getInstance().log("onAttached: CountrySearchActivity")
        }

        // Each detach event builds a new dialog, and that dialog replaces the one held in the
        // field.
        override fun onDetached(deviceName: String) {
            showUsbDetachedDialog(deviceName)
            Logger.getInstance().log("onDetached: CountrySearchActivity")
        }

        // A refused connection shows the same failure toast as onFailed.
        override fun onRefuse() {
            showToastMessage(R.string.usb_connect_failed)
            Logger.getInstance().log("onRefuse: CountrySearchActivity")
        }
    }

}
