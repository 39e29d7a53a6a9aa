/*
 * Sends the SMS-code and login requests through HttpUtils and reports the results through LiveData
 * flags. A code request rejected with error 102 sets showImageCodeFlag. A successful login stores
 * the token in Api.TOKEN, which HttpUtils then sends as a header, and sets loginSuccessFlag.
 */
package com.dorronor.common.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.dorronor.common.utils.Api
import com.dorronor.common.utils.BaseResponse
import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.OnRequestSuccess

import org.json.JSONObject

class ValidateCodeViewModel(application: Application) : AndroidViewModel(application) {
    val phoneNum = MutableLiveData<String>()
    val showImageCodeFlag = MutableLiveData<Boolean>()
    val loginSuccessFlag = MutableLiveData<Boolean>()

    fun getValidateCode(phone: String, imageCode: String) {
        val json = JSONObject().put("mobile", phone).put("img_code", imageCode)
        // The callbacks run on the main thread because HttpUtils posts them there, so setting the
        // values directly is allowed. A successful reply is ignored.
        HttpUtils.postUrlWithBaseResponse(getApplication(), "client/passport/sms", "$json", false, object : OnRequestSuccess<Any?>() {
            override fun onFailure(e: Exception?) {
                // Every failure other than 102 is dropped here.
                if ((e as? HttpUtils.ApiException)?.error == "102") showImageCodeFlag.value = true
            }
        })
    }

    fun login(phone: String, code: String) {
        val json = JSONObject().put("mobile", phone).put("code", code)
        HttpUtils.postUrlWithBaseResponse(getApplication(), "client/passport/login", "$json", false,
                object : OnRequestSuccess<BaseResponse<Map<String, String>>?>() {
                    override fun onSuccess(url: String?, data: BaseResponse<Map<String, String>>?) {
                        // A reply without a token sets TOKEN to null but still reports success.
                        Api.TOKEN = data?.data?.get("token")
                        loginSuccessFlag.value = true
                    }
                })
    }
}
