/*
 * Robolectric tests that drive the message screens and the login flow against a StubServer on a
 * free local port. Each test opens screens with buildActivity and acts on their views. It then
 * polls with await, because requests run on background threads and their answers arrive through
 * the main looper. Activity starts are read one at a time from the shadow application's queue.
 */
package com.dorronor

import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.*
import android.webkit.WebView
import android.widget.*
import com.dorronor.common.activity.Login2Activity
import com.dorronor.common.utils.Api
import com.dorronor.mall.activity.WebActivity
import com.dorronor.stub.StubServer
import com.dorronor.waimai.R
import com.dorronor.waimai.activity.MessageActivity
import kotlinx.android.synthetic.main.activity_message.*
import kotlinx.android.synthetic.main.fragment_login.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A new instance is built for each test. The seed messages are dropped so each test adds its
     * own, and the same token is both accepted by the server and sent by the app, so member
     * endpoints pass. start(0) binds a free port, which becomes the global base URL.
     */
    private val server = StubServer("stubs/seed.json").apply {
        messages.clear()
        tokens += "token"
        Api.TOKEN = "token"
        Api.BASE_URL = "http://localhost:${start(0)}/"
    }
    private val app = RuntimeEnvironment.getApplication()!!

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Polls up to 500 times, each round sleeping 10 ms and running 20 ms of main-looper tasks so
     * HttpUtils callbacks get delivered. After a match the remaining rounds do nothing, and on
     * timeout the assertion reports the last value seen.
     */
    private fun <T> await(expected: T, actual: () -> T) {
        var value = actual()
        for (i in 1..500) if (value != expected) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            value = actual()
        }
        assertEquals(expected, value)
    }

    /**
     * Each call consumes one recorded start and gives null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    private fun open(intent: Intent?) = buildActivity(MessageActivity::class.java, intent).setup().get()!!

    private fun MessageActivity.titles() =
            (0 until rvMessage.childCount).map { rvMessage.getChildAt(it).findViewById<TextView>(android.R.id.text1).text }

    @Test
    fun unreadOrdersATapRoutesReadAllEmptiesAndBack() {
        // Types follow 1 + i % 2, so t0 and t2 get type 1 and t1 gets type 2. The expected t2, t0
        // are the unread type-1 messages in the reversed order the server returns.
        for (i in 0..2) server.messages += StubServer.Message("$i", 1 + i % 2, "t$i", "", "order", "", 0)
        val orders = open(app.packageManager.getLaunchIntentForPackage(app.packageName))
        await(listOf("t2", "t0")) { orders.titles() }
        orders.rvMessage.getChildAt(0).performClick()
        assertEquals("order", started().getStringExtra("url"))
        orders.tvReadAll.performClick()
        // After read-all the list is empty, so tvHistoryMessage is looked up inside the status
        // view's empty layout.
        val emptyHistory = { orders.msvMultiple.findViewById<View>(R.id.tvHistoryMessage) }
        await(true) { emptyHistory()?.isShown }
        emptyHistory().performClick()
        assertTrue(started().getBooleanExtra("orderMsg", false))
        orders.back_iv.performClick()
        assertEquals(RESULT_OK, shadowOf(orders).resultCode)
    }

    @Test
    fun tipsPagedNewestFirstATapRoutesNothingAndReadsTheirHistoryHidesTheBottomBarAndNotices() {
        // Only t0 has type 1, which leaves twelve type-2 messages. Reversed, page one runs from
        // t12 down to t3: 10 items with t12 first.
        for (i in 0..12) server.messages += StubServer.Message("$i", if (i == 0) 1 else 2, "t$i", "", "order", "", 0)
        val tips = open(MessageActivity.buildIntent(app, MessageActivity.MESSAGE_TYPE_TIP))
        await(listOf(10, "t12")) { listOf(tips.adapter.itemCount, tips.titles()[0]) }
        // Tapping marks t12 read, so the reloaded page starts at t11 and no activity is started.
        tips.rvMessage.getChildAt(0).performClick()
        await("t11") { tips.titles()[0] }
        assertNull(started())
        // Eleven unread messages remain, so page two skips ten and adds t1, making 11 items.
        tips.srlRefresh.autoLoadMore()
        await(11) { tips.adapter.itemCount }
        tips.tvHistoryMessage.performClick()
        val history = open(started())
        // The history screen lists only read messages, which here is t12 alone.
        await(listOf(View.GONE, listOf("t12"))) { listOf(history.gBottom.visibility, history.titles()) }
        val notices = open(MessageActivity.buildIntent(app, MessageActivity.NOTICE_TYPE_TIP))
        await(listOf("公告")) { notices.titles() }
        notices.rvMessage.getChildAt(0).performClick()
        assertEquals(server.notices[0].link, started().getStringExtra("url"))
        // With no notices, the server's notice endpoint falls through to error "1", and the screen
        // is expected to show a toast.
        server.notices.clear()
        await(true) { notices.srlRefresh.autoRefresh() }
        await("当前无未读公告") { ShadowToast.getTextOfLatestToast() }
    }

    @Test
    fun withoutTokenTheLoginOpensItsProtocolLinksUpAndLoginWithTheCaptchaAndTheTextedCode() {
        // Without a token, member requests get error 101, and HttpUtils then calls goLogin, so the
        // login activity is expected to start.
        Api.TOKEN = null
        val orders = open(null)
        await(Login2Activity::class.java.name) { started()?.component?.className }
        assertEquals(R.anim.login_in, shadowOf(orders).pendingTransitionEnterAnimationResourceId)
        // goLogin(app) records one start carrying FLAG_ACTIVITY_NEW_TASK, while goLogin(null)
        // records none, as the later null shows.
        Login2Activity.goLogin(app)
        Login2Activity.goLogin(null)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started().flags)
        assertNull(started())
        val login = buildActivity(Login2Activity::class.java).setup().get()
        // The expected value is the protocol link from the seed settings, fetched once the login
        // screen is built.
        await("http://localhost:8080/protocol") { Api.protocol }
        val links = (login.tvProtocol.text as Spanned).getSpans(0, 99, ClickableSpan::class.java)
        links[0].onClick(login.tvProtocol)
        val web = buildActivity(WebActivity::class.java, started()).setup().get()
        assertEquals(Api.protocol, shadowOf(web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
        // With an empty protocol, the same link starts nothing.
        Api.protocol = ""
        links[0].onClick(login.tvProtocol)
        assertNull(started())
        assertFalse(login.onSupportNavigateUp())
        login.etPhone.setText("1")
        // The first request for number 1 gets a code. The second, sent with no image code, gets
        // error 102, so a captcha dialog is expected.
        login.btnGetCode.performClick()
        await(true) { "1" in server.smsCodes }
        val firstCode = server.smsCodes["1"]
        login.btnGetCode.performClick()
        // The image appears only after the captcha download, which also stores server.imageCode,
        // has finished.
        await(true) { ShadowDialog.getLatestDialog()?.findViewById<ImageView>(android.R.id.icon1)?.drawable != null }
        ShadowDialog.getLatestDialog().findViewById<EditText>(android.R.id.input).setText(server.imageCode)
        // Confirming resends the request with the image code, and the server replaces the texted
        // code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        await(false) { server.smsCodes["1"] == firstCode }
        login.etCode.setText(server.smsCodes["1"])
        login.btnLogin.performClick()
        await(RESULT_OK) { shadowOf(login).resultCode }
        // The login token should be broadcast under uni_token and must be one the server issued.
        assertTrue(shadowOf(app).broadcastIntents.single().getStringExtra("uni_token") in server.tokens)
    }
}
