/*
 * Calls initView and then initData right after super.onCreate, so the views exist before data
 * loading starts.
 */
package com.dorronor.waimai.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

abstract class SwipeBaseActivity : AppCompatActivity() {
    abstract fun initView()

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initData()
    }
}
