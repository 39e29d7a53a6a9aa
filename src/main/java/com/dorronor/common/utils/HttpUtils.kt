/*
 * Holds global request settings in Api, plus small helpers for toasts, opening a link in
 * WebActivity, and fetching an activity-scoped ViewModel. postUrlWithBaseResponse sends a JSON
 * POST on a background thread and parses the reply. If the "error" field is "0", it deserializes
 * the whole body into the callback's type argument. Either way it hands the result to the callback
 * on the main thread, then calls onAfter.
 */
package com.dorronor.common.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

import com.dorronor.common.activity.Login2Activity
import com.dorronor.mall.activity.WebActivity
import com.dorronor.waimai.App
import com.google.gson.Gson
import com.google.gson.JsonParser

import java.lang.reflect.ParameterizedType
import java.net.URL

object Api {
    /**
     * This is a mutable global; tests point it at a local server.
     */
    var BASE_URL = "http://localhost:8080/"
    /**
     * While this is null no token header is sent.
     */
    var TOKEN: String? = null
    var protocol: String? = null
    var privacy_policy: String? = null
    var privacy_protocol: String? = null
}

object ToastUtil {
    fun show(text: String) = Toast.makeText(App.context, text, Toast.LENGTH_SHORT).show()
}

object JHRoute {
    fun route(link: String?) =
            App.context.startActivity(WebActivity.buildIntentWithoutFlag(App.context, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun <T : ViewModel> obtainViewModel(activity: FragmentActivity, viewModelClass: Class<T>) = ViewModelProviders.of(activity).get(viewModelClass)

class BaseResponse<T>(val error: String?, val message: String?, val data: T?)

abstract class OnRequestSuccess<T> {
    open fun onSuccess(url: String?, data: T) {}

    open fun onFailure(e: Exception?) {}

    open fun onAfter() {}
}

object HttpUtils {
    class ApiException(val error: String?) : Exception(error)

    fun <T> postUrlWithBaseResponse(context: Context, api: String, json: String, showLoading: Boolean, callback: OnRequestSuccess<T>) {
        val loading = if (showLoading && context is Activity) ProgressDialog.show(context, null, "加载中…") else null
        /**
         * The callback must be an anonymous subclass with a concrete type argument. For example,
         * object : OnRequestSuccess<ProtocolModel?>() yields ProtocolModel here, and Gson needs
         * that type.
         */
        val type = (callback.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        Thread {
            val answer = runCatching {
                // Writing to the output stream with doOutput set turns the request into a POST,
                // even when the body is empty.
                val connection = URL(Api.BASE_URL + api).openConnection()
                connection.doOutput = true
                Api.TOKEN?.let { connection.setRequestProperty("token", it) }
                connection.outputStream.use { it.write(json.toByteArray()) }
                val body = JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
                // A body without an "error" field also fails here and reaches onFailure through
                // runCatching.
                if (body["error"].asString != "0") throw ApiException(body["error"].asString)
                // The whole body is deserialized, not just "data", so T must include the data
                // wrapper.
                Gson().fromJson<T>(body, type)
            }
            Handler(Looper.getMainLooper()).post {
                loading?.dismiss()
                answer.onSuccess { callback.onSuccess(Api.BASE_URL + api, it) }.onFailure {
                    // Error "101" opens the login screen before onFailure runs.
                    if ((it as? ApiException)?.error == "101") Login2Activity.goLogin(context)
                    // A Throwable that is not an Exception reaches onFailure as null.
                    callback.onFailure(it as? Exception)
                }
                callback.onAfter()
            }
        }.start()
    }
}
