/*
 * Drives the editor's AI actions through the real UI under Robolectric. Each test stores a book,
 * opens the editor on its last passage, selects text, and runs actions against a local
 * chat-completions server that records every request. Checks read the user prompt of each recorded
 * request and compare the text shown in the editor with the text stored in the database. Expected
 * results are rebuilt from AiFixture.reply.
 */
package com.zenlerel.swordholder

import com.zenlerel.swordholder.AiFixture.P
import com.zenlerel.swordholder.AiFixture.V
import com.zenlerel.swordholder.AiFixture.addBook
import com.zenlerel.swordholder.AiFixture.editorTexts
import com.zenlerel.swordholder.AiFixture.longText
import com.zenlerel.swordholder.AiFixture.open
import com.zenlerel.swordholder.AiFixture.passage
import com.zenlerel.swordholder.AiFixture.reply
import com.zenlerel.swordholder.AiFixture.runAction
import com.zenlerel.swordholder.AiFixture.settings
import com.zenlerel.swordholder.AiFixture.userPrompt
import com.zenlerel.swordholder.ComposeDriver.click
import com.zenlerel.swordholder.ComposeDriver.find
import com.zenlerel.swordholder.ComposeDriver.select
import com.zenlerel.swordholder.ComposeDriver.waitForText
import com.zenlerel.swordholder.ComposeDriver.waitUntil
import com.zenlerel.swordholder.tools.passageFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.chatserver.ChatCompletionsServer
import java.net.InetAddress
import java.net.ServerSocket

/** J13: the editor's AI dialog (续写文本, 润色文本, 提问评价) against the chat-completions stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiActionsTest {
    /**
     * Checks every part, and the failure message names the missing piece together with the full
     * prompt.
     */
    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue("missing \"$it\" in:\n$text", text.contains(it)) }

    /**
     * True only when the editor shows the text and 第五章's stored content equals it.
     */
    private fun shownAndSaved(bookId: Int, text: String) =
        editorTexts().contains(text) && longText(passage(bookId, "第五章").contentId) == text

    @Test
    fun continuePolishAndCommentUseTheBookAndTheTextAroundTheCursor() {
        val server = ChatCompletionsServer().start()
        // actionBarAlwaysShow keeps the action bar, and so its AI button, available for clicking.
        settings("deepseekModelUrl" to server.url, "deepseekApiKey" to "test-key", "actionBarAlwaysShow" to "true")
        // Only 第一章 has a summary, so the prompt is expected to carry its summary, while the other
        // chapters appear as full text.
        val bookId = addBook("剑书", "少年学剑", listOf(V("卷一")), listOf(P("第一章", 0, "正文一", "摘要一"), P("第二章", 0, "正文二"),
            P("第三章", 0, "正文三"), P("第四章", 0, "正文四"), P("第五章", 0, "开头。\n结尾。")))
        open(bookId)
        waitForText("开头。\n结尾。", exact = true)
        // "开头。" is three characters long, so offset 3 falls right after the first line. The
        // asserts below expect 开头 as the chapter start and 结尾 as the following content.
        select("开头。", 3)

        runAction("续写文本", "让主角出场")
        waitForText("请确认续写的内容")
        // The last recorded request is the one this action just sent.
        val write = server.requests.last()
        assertHas(userPrompt(write), "书名：剑书\n简介：少年学剑", "第一章（摘要）\n\n摘要一", "第二章\n\n正文二", "第四章\n\n正文四",
            "【【【本章开头】】】\n开头。\n", "【【【续写内容】】】\n让主角出场", "【【【承接内容】】】\n\n结尾。")
        click("确定", exact = true)
        // The formatted reply goes in at the cursor, between the two original lines.
        val written = "开头。" + reply(write).passageFormat() + "\n结尾。"
        waitUntil("the continuation inserted at the cursor") { shownAndSaved(bookId, written) }

        // The last three characters are exactly "结尾。", so the polish works on that paragraph
        // alone.
        select("结尾。", written.length - 3, written.length)
        runAction("润色文本", "更有气势")
        waitForText("请确认润色的内容")
        val polish = server.requests.last()
        // The preceding text includes the inserted continuation, whose reply text begins with the
        // bracketed model name.
        assertHas(userPrompt(polish), "【【【文笔要求】】】\n更有气势", "【【【本章前文】】】\n开头。　　[deepseek", "【【【段落内容】】】\n结尾。\n")
        // Nothing follows the selection, so the following-content section ends empty.
        assertTrue(userPrompt(polish).endsWith("【【【承接内容】】】\n\n"))
        click("确定", exact = true)
        // dropLast(3) removes "结尾。", and the formatted polish reply takes its place.
        val polished = written.dropLast(3) + reply(polish).passageFormat()
        waitUntil("the selection replaced") { shownAndSaved(bookId, polished) }

        // The polished reply stays selected, and the prompt below expects it as the user's chosen
        // paragraph.
        runAction("提问评价", "节奏如何？")
        val comment = server.requests.last()
        waitForText(reply(comment), exact = true)
        assertHas(userPrompt(comment), "【【【本章内容】】】\n$polished", "【【【用户所选段落】】】\n${reply(polish).passageFormat()}",
            "【【【用户提问】】】\n节奏如何？")
        click("确定", exact = true)
        // Confirming a comment leaves the text unchanged, and exactly three requests were sent in
        // total.
        assertTrue(shownAndSaved(bookId, polished))
        assertEquals(3, server.requests.size)
        server.stop()
    }

    @Test
    fun aFailedRequestOrAMissingKeyShowsAToastAndKeepsTheText() {
        // A volume index of -1 puts the passage in no volume. The empty description and empty
        // volume list keep the book minimal.
        val bookId = addBook("败书", "", emptyList(), listOf(P("第五章", -1, "原文")))
        // Takes the connection but never answers, until it is closed.
        val silent = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        settings("deepseekModelUrl" to "http://127.0.0.1:${silent.localPort}", "deepseekApiKey" to "test-key", "actionBarAlwaysShow" to "true")
        open(bookId)
        waitForText("原文", exact = true)

        // An empty instruction is still sent. The progress dialog titled "AI操作" shows while the
        // request hangs.
        runAction("续写文本", "")
        waitForText("AI操作")
        // Closing the socket makes the pending request fail, which should raise the failure toast
        // and remove the progress dialog.
        silent.close()
        waitUntil("failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("AI操作失败：") == true }
        waitUntil("progress gone") { find("AI操作") == null }

        // With an empty key, the test expects a toast and no confirm dialog, and the text stays as
        // it was.
        settings("deepseekApiKey" to "")
        runAction("润色文本", "更好")
        waitUntil("missing key toast") { ShadowToast.getTextOfLatestToast() == "AI操作失败：功能暂不可用，请在[我的]->[应用配置]中配置DeepSeek API Key" }
        assertNull(find("请确认"))
        assertTrue(shownAndSaved(bookId, "原文"))
    }
}
