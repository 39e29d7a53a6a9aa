package com.dorronor.common.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.dorronor.common.activity.Login2Activity
import com.google.gson.Gson
import com.google.gson.JsonParser

import java.lang.reflect.ParameterizedType
import java.net.HttpURLConnection
import java.net.URL

class BaseResponse<T>(val error: String?, val message: String?, val data: T?)

abstract class OnRequestSuccess<T> {
    open fun onSuccess(url: String?, data: T) {}

    open fun onFailure(e: Exception?) {}

    open fun onAfter() {}
}

object HttpUtils {
    class ApiException(val error: String?) : Exception(error)

    fun post(api: String, json: String): ByteArray {
        val connection = URL(Api.BASE_URL + api).openConnection() as HttpURLConnection
        connection.doOutput = true
        Api.TOKEN?.let { connection.setRequestProperty("token", it) }
        connection.outputStream.use { it.write(json.toByteArray()) }
        return connection.inputStream.use { it.readBytes() }
    }

    /** An error other than "0" fails; 101 (not logged in) also opens the login. */
    fun <T> postUrlWithBaseResponse(context: Context, api: String, json: String, showLoading: Boolean, callback: OnRequestSuccess<T>) {
        val loading = if (showLoading && context is Activity) ProgressDialog.show(context, null, "加载中…") else null
        val type = (callback.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        Thread {
            val answer = runCatching {
                val body = JsonParser.parseString(post(api, json).decodeToString()).asJsonObject
                val error = body.get("error").asString
                if (error != "0") throw ApiException(error)
                Gson().fromJson<T>(body, type)
            }
            Handler(Looper.getMainLooper()).post {
                loading?.dismiss()
                answer.onSuccess { callback.onSuccess(Api.BASE_URL + api, it) }.onFailure {
                    if ((it as? ApiException)?.error == "101") Login2Activity.goLogin(context)
                    callback.onFailure(it as? Exception)
                }
                callback.onAfter()
            }
        }.start()
    }
}
