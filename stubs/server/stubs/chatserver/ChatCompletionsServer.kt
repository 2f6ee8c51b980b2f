/*
 * Stand-in for the DeepSeek-style chat-completions server that the app talks to (the real one can't be
 * had here). A small HTTP server on 127.0.0.1: POST /chat/completions with a bearer key answers
 * `choices[0].message`, or with "stream": true server-sent events of `choices[0].delta` ending in
 * `data: [DONE]`. The reply is computed from the request (model, message count, start of the last user
 * message) and sent in several deltas; `deepseek-reasoner` gets `reasoning_content` deltas first.
 * Run alone: see README.md; tests start it in-process.
 */
package stubs.chatserver

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class ChatCompletionsServer(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The bodies of the requests received, newest last. */
    val requests = mutableListOf<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/chat/completions") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): ChatCompletionsServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return send(exchange, 405, "application/json", error("method not allowed"))
        val key = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (key.isNullOrEmpty()) return send(exchange, 401, "application/json", error("missing API key"))
        val body = JSONObject.parseObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        synchronized(requests) { requests.add(body) }
        val model = body.getString("model") ?: ""
        val messages = body.getJSONArray("messages") ?: JSONArray()
        val lastUser = messages.map { it as JSONObject }.lastOrNull { it.getString("role") == "user" }
        val content = "[$model] 收到${messages.size}条消息：${lastUser?.getString("content").orEmpty().take(20)}"
        val thought = if (model == "deepseek-reasoner") "思考：共${messages.size}条消息" else ""

        if (body.getBooleanValue("stream")) {
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            val out = exchange.responseBody
            fun event(field: String, piece: String) {
                val delta = JSONObject().fluentPut(field, piece)
                val choice = JSONObject().fluentPut("index", 0).fluentPut("delta", delta)
                out.write("data: ${JSONObject().fluentPut("choices", listOf(choice))}\n\n".toByteArray())
                out.flush()
            }
            thought.chunked(4).forEach { event("reasoning_content", it) }
            content.chunked(6).forEach { event("content", it) }
            out.write("data: [DONE]\n\n".toByteArray())
        } else {
            val message = JSONObject().fluentPut("role", "assistant").fluentPut("content", content)
                .fluentPut("reasoning_content", thought)
            val choice = JSONObject().fluentPut("index", 0).fluentPut("message", message)
            send(exchange, 200, "application/json", JSONObject().fluentPut("choices", listOf(choice)).toString())
        }
    }

    private fun error(text: String) = JSONObject().fluentPut("error", JSONObject().fluentPut("message", text)).toString()

    private fun send(exchange: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Starts the stand-in on the port given (or a free one) and prints its URL for the app's 模型地址. */
fun main(args: Array<String>) {
    val server = ChatCompletionsServer(args.firstOrNull()?.toInt() ?: 0).start()
    println("chat-completions stand-in listening at ${server.url}")
}
