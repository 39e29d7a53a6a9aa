/*
 * Shows a paged, pull-to-refresh list of member messages in one of four modes picked by an intent
 * extra: history, order, tip, or system notice. initView reads the mode, sets the title, list and
 * listeners, and initData starts the first load. Notice mode loads through requestGonggao and
 * every other mode through requestData, which builds its request from messageType, isOrderMsg and
 * currentPage. Tapping an item or "read all" posts readMessage, and a successful read asks
 * srlRefresh to refresh again.
 */
package com.dorronor.waimai.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.dorronor.common.utils.BaseResponse
import com.dorronor.common.utils.HttpUtils
import com.dorronor.common.utils.JHRoute
import com.dorronor.common.utils.OnRequestSuccess
import com.dorronor.common.utils.ToastUtil
import com.dorronor.waimai.R
import com.dorronor.waimai.adapter.MessageAdapter
import com.dorronor.waimai.model.MessageBean
import com.dorronor.waimai.model.MessageListBean

import java.util.Objects

import kotlinx.android.synthetic.main.activity_message.*

import org.json.JSONObject

class MessageActivity : SwipeBaseActivity() {
    /**
     * Starts at 0, which matches no mode constant; initView overwrites it from the intent,
     * defaulting to MESSAGE_TYPE_ORDER.
     */
    var messageType = 0
    /**
     * Only matters in history mode, where requestData turns it into type 1 when true and type 2
     * when false.
     */
    var isOrderMsg = false
    /**
     * One-based page sent by requestData: refresh resets it to 1 and load-more adds 1. requestData
     * clears the adapter only when it is 1.
     */
    var currentPage = 1
    lateinit var adapter: MessageAdapter
    override fun initView() {
        setContentView(R.layout.activity_message)
        messageType = intent.getIntExtra(INTENT_PARAM_MESSAGE_TYPE, MESSAGE_TYPE_ORDER)
        isOrderMsg = intent.getBooleanExtra(INTENT_PARAM_IS_ORDER_MESSAGE, false)
        // History mode hides the bottom bar, so the read-all and history buttons there are
        // unavailable; requestData asks for is_read 1 in this mode.
        gBottom.visibility = if (messageType == MESSAGE_TYPE_HISTORY) View.GONE else View.VISIBLE
        when (messageType) {
            MESSAGE_TYPE_HISTORY -> {
                title_tv.setText(R.string.历史消息)
            }
            MESSAGE_TYPE_ORDER -> {
                title_tv.setText(R.string.订单消息)
            }
            MESSAGE_TYPE_TIP -> {
                title_tv.setText(R.string.温馨提示)
            }
            NOTICE_TYPE_TIP -> {
                title_tv.text = "系统公告"
            }
        }
        // The adapter must exist before any request, because the callbacks and click listeners
        // below all use it.
        rvMessage.layoutManager = LinearLayoutManager(this)
        adapter = MessageAdapter(this)
        rvMessage.adapter = adapter
        srlRefresh.setOnRefreshListener { //刷新
            currentPage = 1
            if (NOTICE_TYPE_TIP == messageType) {
                requestGonggao("client/member/msg/notice")
            } else {
                requestData()
            }
        }
        srlRefresh.setOnLoadMoreListener { //加载
            // requestGonggao sends no page and always replaces the whole list, so in notice mode
            // load-more reloads the same notices even though currentPage still grows.
            currentPage++
            if (NOTICE_TYPE_TIP == messageType) {
                requestGonggao("client/member/msg/notice")
            } else {
                requestData()
            }
        }
        // Order links are followed in history and order modes and plain links in notice mode; tip
        // mode follows nothing. Every tap is also marked read, whatever the mode.
        adapter.setOnItemClickListener { position: Int, bean: MessageBean ->
            if (messageType == MESSAGE_TYPE_HISTORY || messageType == MESSAGE_TYPE_ORDER) {
                if (!TextUtils.isEmpty(bean.order_link)) {
                    JHRoute.route(bean.order_link)
                }
            }
            if (messageType == NOTICE_TYPE_TIP) {
                if (!TextUtils.isEmpty(bean.link)) {
                    JHRoute.route(bean.link)
                }
            }
            //已读
            readMessage(bean)
        }
        tvReadAll.setOnClickListener { v ->
            //全部已读
            readMessage(null)
        }
        tvHistoryMessage.setOnClickListener {
            //查看历史消息
            startActivity(buildIntentForHistoryMsg(this, messageType == MESSAGE_TYPE_ORDER))
        }
        back_iv.setOnClickListener { onBackPressed() }
    }

    /**
     * Posts an empty body with no paging. A total_count other than the string "0", including a
     * missing one, takes the first branch and replaces the list with the returned items.
     */
    private fun requestGonggao(api: String) {
        HttpUtils.postUrlWithBaseResponse(this, api, "", false, object : OnRequestSuccess<BaseResponse<MessageListBean>?>() {
            override fun onSuccess(url: String?, data: BaseResponse<MessageListBean>?) {
                super.onSuccess(url, data)
                //请求成功
                if (data?.data?.total_count != "0") {
                    //公告存在
                    val items = data?.data?.items
                    items?.also {
                        for (messageBean in it) {
                            // Moves each notice's title into content and gives it a fixed label,
                            // so the shared adapter can show it like a message.
                            messageBean.content = messageBean.title
                            messageBean.title = "公告"
                        }
                    }
                    adapter.clearData()
                    adapter.addData(items)
                    adapter.notifyDataSetChanged()
                } else {
                    //无公告
                    adapter.clearData()
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(e: Exception?) {
                super.onFailure(e)
                // Any failure empties the list and shows this toast.
                ToastUtil.show("当前无未读公告")
                adapter.clearData()
                adapter.notifyDataSetChanged()
            }

            // Stops both indicators, since either a refresh or a load-more may have started this
            // request.
            override fun onAfter() {
                super.onAfter()
                //刷新状态
                srlRefresh.finishLoadMore()
                srlRefresh.finishRefresh()
            }
        })
    }

    override fun onBackPressed() {
        // Reports RESULT_OK to the caller on every back press, whether or not anything was read.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun initData() {
        //请求数据
        if (NOTICE_TYPE_TIP == messageType) {
            requestGonggao("client/member/msg/notice")
        } else {
            requestData()
        }
    }

    private fun requestData() {
        val json = JSONObject()
        // Maps the screen mode to the server type; for example, history opened with isOrderMsg
        // true sends type 1 with is_read 1, and order mode sends type 1 with is_read 0.
        json.put("type", when (messageType) {
            MESSAGE_TYPE_HISTORY -> if (isOrderMsg) 1 else 2
            MESSAGE_TYPE_ORDER -> 1
            MESSAGE_TYPE_TIP -> 2
            else -> 0
        })
        json.put("is_read", if (messageType == MESSAGE_TYPE_HISTORY) 1 else 0)
        json.put("page", currentPage)
        HttpUtils.postUrlWithBaseResponse(this, "client/member/msg/msg", json.toString(), true, object : OnRequestSuccess<BaseResponse<MessageListBean>?>() {
            override fun onSuccess(url: String?, data: BaseResponse<MessageListBean>?) {
                super.onSuccess(url, data)
                msvMultiple.showContent()
                // Page 1 replaces the list and later pages append to it.
                if (currentPage == 1) {
                    adapter.clearData()
                }
                val items = data?.data?.items
                if (items != null && items.isNotEmpty()) {
                    adapter.addData(items)
                } else if (currentPage == 1) {
                    msvMultiple.showEmpty()
                    // The empty view has its own history button. It is hidden in history mode and
                    // opens the same history screen as the bottom button.
                    msvMultiple.findViewById<TextView>(com.huishangmen.communityclient.R.id.tvHistoryMessage).visibility = if (messageType == MESSAGE_TYPE_HISTORY) View.GONE else View.VISIBLE
                    msvMultiple.findViewById<TextView>(com.huishangmen.communityclient.R.id.tvHistoryMessage).setOnClickListener {
                        startActivity(buildIntentForHistoryMsg(this@MessageActivity, messageType == MESSAGE_TYPE_ORDER))
                    }
                }
                adapter.notifyDataSetChanged()
            }

            override fun onAfter() {
                super.onAfter()
                //刷新状态
                srlRefresh.finishLoadMore()
                srlRefresh.finishRefresh()
            }
        })
    }

    /**
     * With a message, sends its message_id and is_all 0; with null, sends only is_all 1. Success
     * refreshes the list, while failure is only logged.
     */
    private fun readMessage(message: MessageBean?) {
        val json = JSONObject()
        message?.also {
            //不是全部已读设置id
            json.put("message_id", it.message_id)
        }
        json.put("is_all", if (message == null) 1 else 0)
        HttpUtils.postUrlWithBaseResponse(this, "client/member/msg/readmsg", json.toString(), true, object : OnRequestSuccess<BaseResponse<Objects>?>() {
            override fun onSuccess(url: String?, data: BaseResponse<Objects>?) {
                super.onSuccess(url, data)
                //刷新列表
                srlRefresh.autoRefresh()
            }

            override fun onFailure(e: Exception?) {
                super.onFailure(e)
                e?.printStackTrace()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        /**
         * These values are only passed between screens through the intent; requestData maps them
         * to the server's type values.
         */
        const val MESSAGE_TYPE_HISTORY = 18 //历史消息
        const val MESSAGE_TYPE_ORDER = 19 //订单消息
        const val MESSAGE_TYPE_TIP = 20 //温馨提示
        const val NOTICE_TYPE_TIP = 21 //通知提示
        private const val INTENT_PARAM_MESSAGE_TYPE = "messageType"
        private const val INTENT_PARAM_IS_ORDER_MESSAGE = "orderMsg"
        /**
         * Leaves the order-message flag unset, so isOrderMsg reads false.
         */
        fun buildIntent(context: Context, messageType: Int): Intent {
            val intent = Intent(context, MessageActivity::class.java)
            intent.putExtra(INTENT_PARAM_MESSAGE_TYPE, messageType)
            return intent
        }

        fun buildIntentForHistoryMsg(context: Context, isOrderMsg: Boolean): Intent {
            val intent = Intent(context, MessageActivity::class.java)
            intent.putExtra(INTENT_PARAM_MESSAGE_TYPE, MESSAGE_TYPE_HISTORY)
            intent.putExtra(INTENT_PARAM_IS_ORDER_MESSAGE, isOrderMsg)
            return intent
        }
    }
}
