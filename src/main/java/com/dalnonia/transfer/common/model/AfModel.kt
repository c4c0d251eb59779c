/*
 * Holder for appsflyer_id, advertising_id and app_version_name, each nullable and set on its own
 * through a setter. The class itself offers no reader for them.
 */
package com.dalnonia.transfer.common.model

class AfModel {
    private var appsflyer_id: String? = null
    private var advertising_id: String? = null
    private var app_version_name: String? = null

    /**
     * 设置Advertising ID
     *
     * @param advertising_id
     */
    fun setAdvertisingId(advertising_id: String?) {
        this.advertising_id = advertising_id
    }

    fun setAppVersionName(app_version_name: String?) {
        this.app_version_name = app_version_name
    }

    fun setAppsflyerId(appsflyer_id: String?) {
        this.appsflyer_id = appsflyer_id
    }
}
