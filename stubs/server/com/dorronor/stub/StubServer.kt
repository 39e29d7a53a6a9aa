// Stand-in for the app's server: its message and login endpoints over an in-memory store, filled from
// a seed file or by the tests. It prints the SMS codes that it "sends", standing in for the gateway.
package com.dorronor.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random

class StubServer(seedFile: String) {
    class Message(val message_id: String, val type: Int, val title: String, val content: String?, val order_link: String?,
                  val link: String?, var is_read: Int)

    class Seed(val settings: Map<String, String>, val messages: List<Message>, val notices: List<Message>)

    private val seed = Gson().fromJson(File(seedFile).readText(), Seed::class.java)
    val messages = ArrayList(seed.messages)
    val notices = ArrayList(seed.notices)
    val tokens = HashSet<String>()
    val smsCodes = HashMap<String, String>()
    var imageCode: String? = null
    private val http = HttpServer.create()

    fun start(port: Int): Int {
        http.bind(InetSocketAddress("localhost", port), 0)
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path.substring(1)
            val request = JsonParser.parseString(exchange.requestBody.reader().readText()) as? JsonObject ?: JsonObject()
            val loggedIn = !path.startsWith("client/member/") || exchange.requestHeaders.getFirst("token") in tokens
            val answer = if (path == "client/passport/captcha") captcha()
            else Gson().toJson(if (loggedIn) answer(path, request) else mapOf("error" to "101")).toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        http.start()
        return http.address.port
    }

    fun stop() = http.stop(0)

    private fun answer(path: String, request: JsonObject): Map<String, Any?> {
        fun text(name: String) = request[name]?.asString
        fun number(name: String) = request[name]?.asInt ?: 0
        fun ok(data: Any?) = mapOf("error" to "0", "data" to data)
        fun list(all: List<Message>, items: List<Message> = all) = ok(mapOf("total_count" to "${all.size}", "items" to items))
        when (path.removePrefix("client/")) {
            "member/msg/msg" -> {
                val all = messages.filter { it.type == number("type") && it.is_read == number("is_read") }.asReversed()
                return list(all, all.drop(number("page") * 10 - 10).take(10))
            }
            "member/msg/notice" -> if (notices.isNotEmpty()) return list(notices.filter { it.is_read == 0 })
            "member/msg/readmsg" -> {
                (messages + notices).filter { number("is_all") == 1 || it.message_id == text("message_id") }.forEach { it.is_read = 1 }
                return ok(null)
            }
            "passport/sms" -> {
                val mobile = text("mobile")!!
                if (mobile in smsCodes && (imageCode == null || text("img_code") != imageCode)) return mapOf("error" to "102")
                imageCode = null
                smsCodes[mobile] = "%06d".format(Random.nextInt(1000000))
                println("SMS to $mobile: ${smsCodes[mobile]}")
                return ok(null)
            }
            "passport/login" -> if (text("code") != null && text("code") == smsCodes[text("mobile")]) {
                return ok(mapOf("token" to UUID.randomUUID().toString().also { tokens += it }))
            }
            "app/protocol" -> return ok(seed.settings)
        }
        return mapOf("error" to "1")
    }

    private fun captcha(): ByteArray {
        val code = "%04d".format(Random.nextInt(10000))
        val image = BufferedImage(120, 45, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().drawString(code, 40, 28)
        imageCode = code
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

fun main() = println("Stand-in server on port " + StubServer("stubs/seed.json").start(8080))
