/*
 * Empty view model that holds the application and defines no state or behavior.
 */
package com.dalnonia.transfer.mine.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class MineVM(application: Application) : AndroidViewModel(application) {

}
