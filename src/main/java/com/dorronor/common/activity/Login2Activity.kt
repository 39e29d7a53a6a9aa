/*
 * Runs the login screen. A companion launcher starts it from any context, and a helper builds
 * agreement text with two tappable links whose web addresses are read from `Api` fields.
 * `onCreate` observes a `ValidateCodeViewModel`: a request for an image code opens a dialog, and
 * that dialog's input is sent with the stored phone number to ask for a validation code. On login
 * success the activity broadcasts the token, returns `RESULT_OK` and closes. A
 * `MyProtocolViewModel` fills the `Api` fields that the links read.
 */
package com.dorronor.common.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController

import com.dorronor.common.dialog.ImageCodeDialog
import com.dorronor.common.utils.Api
import com.dorronor.common.utils.obtainViewModel
import com.dorronor.common.viewmodel.ValidateCodeViewModel
import com.dorronor.mall.activity.WebActivity
import com.dorronor.waimai.R
import com.dorronor.waimai.model.MyProtocolViewModel
import com.dorronor.waimai.model.ProtocolModel

class Login2Activity : AppCompatActivity() {
    private lateinit var codeViewModel:ValidateCodeViewModel

    companion object {

        @JvmStatic
        fun goLogin(context: Context?) {
            if (context == null) return
            val intent = Intent(context, Login2Activity::class.java)
            // Only an `Activity` can start another activity without `FLAG_ACTIVITY_NEW_TASK`. Only
            // an `Activity` can override the transition, so the custom animation plays only in the
            // else branch.
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                context.startActivity(intent)
                context.overridePendingTransition(R.anim.login_in, R.anim.empty_out)
            }
        }

        /**
         * Result is `one` followed by `two` and `three`, and only `two` and `three` are clickable.
         * Each click reads its `Api` field at tap time, so text built before protocol data arrives
         * still opens the page once the data is loaded; an empty field only logs.
         */
        fun getProtocolStr(context: Context): CharSequence {
            val one: String = context.getString(R.string.protocol_1)
            val two: String = context.getString(R.string.protocol_2)
            val clickable2: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (!TextUtils.isEmpty(Api.protocol)) {
                        context.startActivity(WebActivity.buildIntentWithoutFlag(context, Api.protocol))
                    } else {
                        Log.e("jyw", "用户隐私政策后台未设置...")
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // `super` keeps the default link styling such as the underline, and this line
                    // then replaces the link colour with grey.
                    ds.color = ContextCompat.getColor(context, R.color.color_999999)
                }
            }
            val three: String = context.getString(R.string.protocol_3)
            val clickable3: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (!TextUtils.isEmpty(Api.privacy_policy)) {
                        context.startActivity(
                                WebActivity.buildIntentWithoutFlag(context, Api.privacy_policy)
                        )
                    } else {
                        Log.e("jyw", "用户隐私政策后台未设置...")
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(context, R.color.color_999999)
                }
            }
            val builder = SpannableStringBuilder(one)
            // `SPAN_EXCLUSIVE_EXCLUSIVE` stops the span from growing over text appended later, so
            // `three` does not become part of the first link.
            builder.append(two, clickable2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append(three, clickable3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return builder
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login2)

        codeViewModel = obtainViewModel(this,ValidateCodeViewModel::class.java)
        // Only a `true` value opens the dialog; `false` is ignored.
        codeViewModel.showImageCodeFlag.observe(this,object :Observer<Boolean>{
            override fun onChanged(b: Boolean) {
                if (b){
                    showImageCodeDialog()
                }
            }
        })

        // Any emitted value, including `false` or `null`, is handled as a successful login.
        codeViewModel.loginSuccessFlag.observe(this, object : Observer<Boolean> {
            override fun onChanged(b: Boolean?) {
                // `setPackage` limits delivery to receivers in this app. The token is whatever
                // `Api.TOKEN` holds at this moment.
                sendBroadcast(Intent("com.shb.waimai.uni.login").also {
                    it.setPackage(packageName)
                    it.putExtra("uni_token", Api.TOKEN)
                })
                // A caller that started this screen for a result sees `RESULT_OK`; the screen then
                // shows a toast and finishes.
                setResult(Activity.RESULT_OK)
                Toast.makeText(this@Login2Activity, R.string.login_success, Toast.LENGTH_SHORT).show()
                finish()
            }
        })

        // If the protocol view model cannot be obtained, the error is printed and login still
        // works, but the links only log.
        try {

            val viewModel = ViewModelProviders.of(this).get(MyProtocolViewModel::class.java)
            viewModel.content.observe(this, object : Observer<ProtocolModel?> {
                override fun onChanged(protocolModel: ProtocolModel?) {
                    try {
                        // A `null` model or `data` sets all three fields to `null`, clearing
                        // values loaded earlier.
                        Api.privacy_protocol = protocolModel?.data?.privacy_protocol
                        Api.privacy_policy = protocolModel?.data?.privacy_policy
                        Api.protocol = protocolModel?.data?.protocol
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            })

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showImageCodeDialog() {
        val dialog = ImageCodeDialog(this)
        dialog.setOnConfirmClickListener { imageCode: String ->
            val phone = codeViewModel.phoneNum.value
            // With no phone number stored yet, confirming does not request a code.
            if (phone != null) {
                codeViewModel.getValidateCode(phone,imageCode)
            }
        }
        dialog.show()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation follows the nav graph in `login_host_fragment`. It returns `false` when
        // there is no destination to go back to.
        val navController = findNavController(R.id.login_host_fragment)
        return navController.navigateUp()
    }
}
