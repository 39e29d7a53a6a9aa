package com.dorronor.common.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.dorronor.common.utils.HttpUtils

class ImageCodeDialog(context: Context) : AlertDialog(context) {
    private val image = ImageView(context)
    private val input = EditText(context)

    fun setOnConfirmClickListener(listener: (imageCode: String) -> Unit) =
            setButton(BUTTON_POSITIVE, "确定") { _, _ -> listener(input.text.toString()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        image.id = android.R.id.icon1
        input.id = android.R.id.input
        setView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(image)
            addView(input)
        })
        super.onCreate(savedInstanceState)
        Thread {
            val png = runCatching { HttpUtils.post("client/passport/captcha", "") }.getOrNull() ?: return@Thread
            image.post { image.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.size)) }
        }.start()
    }
}
