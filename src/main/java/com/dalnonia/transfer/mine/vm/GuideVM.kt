/*
 * Submits an email address to a remote endpoint and exposes the server's response through
 * resultLiveData. sendEmail sets the client's base URL before launching the request on a
 * background dispatcher, and postValue delivers the result to observers on the main thread.
 */
package com.dalnonia.transfer.mine.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.network.gson.ResponseData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ApiClient

class GuideVM(application: Application) : AndroidViewModel(application) {

    val resultLiveData = MutableLiveData<ResponseData>()

    fun sendEmail(email: String) {
        ApiClient.instance.setBaseUrl("https://apis.vendor.example/", false)
        viewModelScope.launch(Dispatchers.Default) {
            val params = mutableMapOf<String, Any>(
                    "cid" to 59,
                    "email" to email
            )
            val data = ApiClient.instance.post("v1/activity/email", params)

            resultLiveData.postValue(data)
        }
    }

}
