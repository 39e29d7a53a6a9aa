/*
 * These Gson models use field names that match the server's JSON keys exactly. MyProtocolViewModel
 * loads the protocol links once per instance.
 */
package com.dorronor.waimai.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.OnRequestSuccess

class MessageBean(var message_id: String?, var title: String?, var content: String?, var link: String?, var order_link: String?)

class MessageListBean(val total_count: String?, val items: List<MessageBean>?)

/**
 * The data wrapper exists because HttpUtils deserializes the whole response body.
 */
class ProtocolModel(val data: Data?) {
    class Data(val protocol: String?, val privacy_policy: String?, val privacy_protocol: String?)
}

class MyProtocolViewModel(application: Application) : AndroidViewModel(application) {
    val content = MutableLiveData<ProtocolModel?>()

    init {
        // The request starts as soon as the view model is created, with an empty body.
        HttpUtils.postUrlWithBaseResponse(application, "client/app/protocol", "", false, object : OnRequestSuccess<ProtocolModel?>() {
            // setValue is allowed here because HttpUtils calls onSuccess on the main thread.
            override fun onSuccess(url: String?, data: ProtocolModel?) = content.setValue(data)
        })
    }
}
