package com.dorronor.common.utils

import android.content.Intent
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

import com.dorronor.mall.activity.WebActivity
import com.dorronor.waimai.App

object Api {
    var BASE_URL = "http://localhost:8080/"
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
