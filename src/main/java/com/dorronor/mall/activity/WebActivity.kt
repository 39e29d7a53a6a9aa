/*
 * Shows the URL passed in the "url" extra in a full-screen WebView.
 */
package com.dorronor.mall.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class WebActivity : AppCompatActivity() {
    companion object {
        fun buildIntentWithoutFlag(context: Context, url: String?) = Intent(context, WebActivity::class.java).putExtra("url", url)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the url extra is missing, the !! throws.
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra("url")!!) })
    }
}
