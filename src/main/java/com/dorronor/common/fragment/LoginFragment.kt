/*
 * Login screen that shares the activity's ValidateCodeViewModel and passes the phone number and
 * typed code to it. Results come back through that view model's LiveData, not through this
 * fragment.
 */
package com.dorronor.common.fragment

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View

import androidx.fragment.app.Fragment

import com.dorronor.common.activity.Login2Activity
import com.dorronor.common.utils.ToastUtil
import com.dorronor.common.utils.obtainViewModel
import com.dorronor.common.viewmodel.ValidateCodeViewModel
import com.dorronor.waimai.R

import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : Fragment(R.layout.fragment_login) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val codeViewModel = obtainViewModel(requireActivity(), ValidateCodeViewModel::class.java)
        tvProtocol.text = Login2Activity.getProtocolStr(requireContext())
        // LinkMovementMethod makes the clickable spans in the protocol text respond to taps.
        tvProtocol.movementMethod = LinkMovementMethod.getInstance()
        btnGetCode.setOnClickListener {
            // The phone number is stored even when it is empty.
            codeViewModel.phoneNum.value = "${etPhone.text}"
            // The first request sends an empty image code; a captcha is asked for only after the
            // server answers error 102.
            if (etPhone.text.isEmpty()) ToastUtil.show("请输入手机号") else codeViewModel.getValidateCode("${etPhone.text}", "")
        }
        btnLogin.setOnClickListener { codeViewModel.login("${etPhone.text}", "${etCode.text}") }
    }
}
