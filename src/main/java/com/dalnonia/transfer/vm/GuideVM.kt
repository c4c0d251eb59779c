/*
 * Posts an email address to a remote endpoint from a background executor and publishes the outcome
 * through resultLiveData. Observers receive the server result on success and null on failure.
 */
package com.dalnonia.transfer.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.dalnonia.network.gson.BaseResult

import unnamed.ApiCallback
import unnamed.ApiClient
import unnamed.BackgroundExecutor

class GuideVM(application: Application) : AndroidViewModel(application) {
    
    private val resultLiveData = MutableLiveData<BaseResult?>()
    
    fun getResultLiveData(): MutableLiveData<BaseResult?> {
        return resultLiveData
    }
    
    fun submitEmail(email: String) {
        // The base URL is set on the shared ApiClient before the task is queued, so it applies to
        // this request and to any other user of that instance.
        ApiClient.getInstance().setBaseUrl("https://apis.vendor.example/", false)
        BackgroundExecutor.getInstance().execute { 
            val map = mutableMapOf<String, Any?>()
            map["cid"] = 59
            map["email"] = email
            ApiClient.getInstance().postRequest("v1/activity/email", map, object : ApiCallback {
                override fun onFailure(code: Int, message: String) {
                    // postValue works from any thread, so it does not matter which thread runs the
                    // callback. A failure posts null, the same value posted by a success with no
                    // result.
                    getResultLiveData().postValue(null)
                }

                override fun onSuccess(result: BaseResult?) {
                    getResultLiveData().postValue(result)
                }

            })
        }
    }
}
