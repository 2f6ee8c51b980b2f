/*
 * Tests the chat tab and DeepSeekApi under Robolectric against local HTTP servers. Settings are
 * written into the user config store first, then MainActivity is built and driven through
 * ComposeDriver's typing, clicking and text waits. The first test checks replies, the model and
 * roles sent, folding the thought, history surviving a reopen, and clearing it. The second holds a
 * stream open with a latch to check that a send made while streaming is dropped and that key,
 * address and connection errors appear as replies. The third calls DeepSeekApi directly. Each
 * openChat is paired with close.
 */
package com.zenlerel.swordholder

import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import com.zenlerel.swordholder.ComposeDriver.click
import com.zenlerel.swordholder.ComposeDriver.find
import com.zenlerel.swordholder.ComposeDriver.typeInto
import com.zenlerel.swordholder.ComposeDriver.waitForText
import com.zenlerel.swordholder.ComposeDriver.waitUntil
import com.zenlerel.swordholder.aitool.DeepSeekApi
import com.zenlerel.swordholder.aitool.Message
import com.zenlerel.swordholder.model.user.UserManager
import com.zenlerel.swordholder.ui.activity.MainActivity
import com.zenlerel.swordholder.viewmodel.ChatScreenViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.chatserver.ChatCompletionsServer
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val config get() = UserManager.instance.userConfigManager

    /**
     * Each pair is saved in order, and the test thread blocks until every saveConfig call has
     * returned.
     */
    private fun settings(vararg pairs: Pair<String, String>) = runBlocking { pairs.forEach { config.saveConfig(it.first, it.second) } }

    /** The choreographer is paused so that the blinking (an endless animation) lets the looper idle. */
    private fun openChat(): ActivityController<MainActivity> {
        ShadowChoreographer.setPaused(true)
        // setup() takes the activity through create, start and resume before the tab is clicked;
        // exact matching keeps longer texts containing "聊天" from being picked.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { click("聊天", exact = true) }
    }

    /** Settles after closing, so that no Compose work is left queued on the looper for the next test. */
    private fun close(activity: ActivityController<MainActivity>) {
        activity.pause().stop().destroy()
        ComposeDriver.settle()
    }

    /** Types and sends once the field is enabled again (the previous reply has ended), as its user does. */
    private fun send(text: String) {
        // The field is recognised only by having a SetText action; if none appears within
        // waitUntil's default 400 rounds, the test fails with the screen's texts.
        waitUntil("the input enabled") { ComposeDriver.nodes().any { it.config.contains(SemanticsActions.SetText) } }
        typeInto("写下你的心事", text)
        click("发送")
    }

    @Test
    fun chatTabStreamsRepliesKeepsHistoryAndResets() {
        val server = ChatCompletionsServer().start()
        // An empty "chatMessages" starts every run with no history, and deep thought off is what
        // makes the first reply name deepseek-chat.
        settings("deepseekModelUrl" to server.url, "deepseekApiKey" to "test-key", "deepseekDeepThought" to "false", "chatMessages" to "[]")
        var activity = openChat()
        send("你好，小捉")
        // The stub's reply echoes the model and the message count: 2 here, the system prompt plus
        // the one question.
        waitForText("deepseek-chat] 收到2条消息：你好，小捉")
        assertTrue(find("你好，小捉", exact = true) != null)
        assertEquals("deepseek-chat", server.requests.last().getString("model"))

        // The setting is changed while the screen stays open, so the next send must pick up the
        // new value and switch to deepseek-reasoner.
        settings("deepseekDeepThought" to "true")
        send("再来一次")
        waitForText("deepseek-reasoner] 收到4条消息：再来一次")
        // The second request carries the whole history: system, first question, first reply and
        // the new question, which is 4 messages.
        assertEquals(listOf("system", "user", "assistant", "user"), server.requests.last().getJSONArray("messages").map { (it as Map<*, *>)["role"] })
        waitForText("思考：共4条消息")
        // The "深度思考" header toggles the thought text; two clicks must hide it and then show it
        // again.
        click("深度思考", exact = true)
        waitUntil("the thought folds") { find("思考：共4条消息") == null }
        click("深度思考", exact = true)
        waitForText("思考：共4条消息")

        // DataStore's write (with its fsync) may take seconds on a busy disk: allow it more rounds.
        waitUntil("history saved", rounds = 3000) { config.getConfigSync("chatMessages", "")!!.contains("再来一次") }
        close(activity)
        // The new activity has no in-memory state, so these four texts can only come from the
        // saved "chatMessages".
        activity = openChat()
        listOf("你好，小捉", "deepseek-chat] 收到2条消息", "思考：共4条消息", "deepseek-reasoner] 收到4条消息").forEach { waitForText(it) }

        click("创建新对话")
        // "创建新对话" must both empty the screen and write "[]" back to the stored history.
        waitUntil("history cleared", rounds = 3000) { find("收到2条消息") == null && config.getConfigSync("chatMessages", "") == "[]" }
        close(activity)
        server.stop()
    }

    /** A server that sends a thought and a malformed event, then holds the stream until released. */
    private fun heldStream(release: CountDownLatch) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/chat/completions") { exchange ->
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            // A length of 0 sends a chunked body of unknown length, so events can keep arriving.
            exchange.sendResponseHeaders(200, 0)
            // Each event is flushed at once so the client sees it before the latch blocks the
            // handler.
            fun event(data: String) = exchange.responseBody.run { write("data: $data\n\n".toByteArray()); flush() }
            event("""{"choices":[{"delta":{"reasoning_content":"先想一想"}}]}""")
            event("{broken")
            // If nothing counts the latch down, the handler gives up after 30 seconds and ends the
            // stream anyway.
            release.await(30, TimeUnit.SECONDS)
            event("""{"choices":[{"delta":{"content":"想好了"}}]}""")
            event("[DONE]")
            exchange.close()
        }
        start()
    }

    @Test
    fun whileStreamingASecondSendIsDroppedAndErrorsBecomeTheReply() {
        val release = CountDownLatch(1)
        val held = heldStream(release)
        val url = "http://127.0.0.1:${held.address.port}"
        settings("deepseekModelUrl" to url, "deepseekApiKey" to "test-key", "chatMessages" to "[]")
        val activity = openChat()
        send("第一问")
        // While the stream is held, the reasoning text and both in-progress labels must be on
        // screen.
        listOf("先想一想", "深度思考中", "正在思考").forEach { waitForText(it) }
        val model = ViewModelProvider(activity.get())[ChatScreenViewModel::class.java]
        // The view model is called directly because the input field is disabled during streaming;
        // the assertion below shows this second question is never added.
        model.sendMessage("第二问")
        release.countDown()
        waitForText("想好了")
        assertNull(find("深度思考中"))
        assertEquals(listOf("第一问", "想好了"), model.messages.map { it.content })

        // Each failure below must show up as the reply text rather than as an exception.
        settings("deepseekApiKey" to "")
        send("没有密钥")
        waitForText("请先在[我的]->[应用配置]中配置API Key")
        // An "ftp" scheme counts as a badly formed model address.
        settings("deepseekApiKey" to "test-key", "deepseekModelUrl" to "ftp://127.0.0.1")
        send("地址不对")
        waitForText("配置格式正确的模型地址")
        // With the server stopped, the next send cannot connect, and the exception's name appears
        // in the reply.
        held.stop(0)
        settings("deepseekModelUrl" to url)
        send("连不上")
        waitForText("ConnectException")
        // None of the failed attempts may leave an empty message behind.
        assertFalse(model.messages.any { it.content.isEmpty() })
        close(activity)
    }

    @Test
    fun deepSeekApiSendsStopsAndFormatAndFailsOnAnErrorStatus() {
        val server = ChatCompletionsServer().start()
        val api = DeepSeekApi("test-key", "deepseek-reasoner", server.url)
        api.responseFormat = """{"type":"json_object"}"""
        api.stops = listOf("。")
        val reply = api.chat(mutableListOf(Message("user", "一个问题")))!!
        assertEquals(Message("assistant", "[deepseek-reasoner] 收到1条消息：一个问题", "思考：共1条消息"), reply)
        // One stop is sent as a plain string, two as an array, and an empty list leaves the "stop"
        // key out.
        assertEquals("。", server.requests.last()["stop"])
        assertEquals("json_object", server.requests.last().getJSONObject("response_format")["type"])
        api.stops = listOf("。", "！")
        api.chat(mutableListOf(Message("user", "再问")))
        assertEquals(listOf("。", "！"), server.requests.last()["stop"])
        api.stops = emptyList()
        api.chat(mutableListOf(Message("user", "三问")))
        assertFalse(server.requests.last().containsKey("stop"))
        try {
            // With an empty key the stub answers 401, and chat must throw an IOException whose
            // message carries the status.
            DeepSeekApi("", "deepseek-chat", server.url).chat(mutableListOf(Message("user", "无钥")))
            fail("a 401 must throw")
        } catch (e: IOException) {
            assertTrue(e.message, e.message!!.contains("401"))
        }
        server.stop()
    }
}
