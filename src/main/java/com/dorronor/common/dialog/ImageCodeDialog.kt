/*
 * A dialog that shows a downloaded captcha image as its title and a text field as its body. The
 * typed text goes to the listener when the positive button is pressed.
 */
package com.dorronor.common.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView

import com.dorronor.common.utils.Api

import java.net.URL

class ImageCodeDialog(context: Context) : AlertDialog(context) {
    private val image = ImageView(context)
    private val input = EditText(context)

    fun setOnConfirmClickListener(listener: (imageCode: String) -> Unit) =
            setButton(BUTTON_POSITIVE, "确定") { _, _ -> listener(input.text.toString()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These fixed ids let findViewById locate the image and the field, as the tests do.
        image.id = android.R.id.icon1
        input.id = android.R.id.input
        setCustomTitle(image)
        setView(input)
        // The title and view must be set before super.onCreate, because AlertDialog installs them
        // during onCreate.
        super.onCreate(savedInstanceState)
        Thread {
            // The download runs off the main thread, and the bitmap is posted back to the view.
            val captcha = runCatching { BitmapFactory.decodeStream(URL(Api.BASE_URL + "client/passport/captcha").openStream()) }
            // A failed download gives null, which leaves the image empty.
            image.post { image.setImageBitmap(captcha.getOrNull()) }
        }.start()
    }
}
