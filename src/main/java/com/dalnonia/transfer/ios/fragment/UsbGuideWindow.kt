package com.dalnonia.transfer.ios.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dalnonia.transfer.R

/**
 * The guide shown over the connect screen while the iPhone asks whether to trust this phone:
 * tap "Trust" and enter the iPhone's passcode.
 */
class UsbGuideWindow : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fmt_usb_guide, container, false)
    }
}
