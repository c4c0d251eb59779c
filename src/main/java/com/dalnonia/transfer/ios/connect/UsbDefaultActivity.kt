/*
 * Closes itself right after creation without setting any content, so it never stays on screen.
 */
package com.dalnonia.transfer.ios.connect

import android.os.Bundle
import com.dalnonia.base.component.BaseActivity

class UsbDefaultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

}
