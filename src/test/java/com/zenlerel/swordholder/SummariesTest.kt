/*
 * Drives the book editor under Robolectric against a local chat-completions stub to check how
 * passage and volume summaries are generated, edited, saved and then fed into later prompts. The
 * helper classes are also checked directly. The UI test's steps depend on state left by earlier
 * ones. First the current passage gets a summary, then the volume summary fills in the passages it
 * needs, then the remaining passages are summarized with the collapsed volume in their prompt.
 * Each step records the server's request count before clicking, so it can slice out exactly the
 * requests that step caused.
 */
package com.zenlerel.swordholder

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.zenlerel.swordholder.AiFixture.P
import com.zenlerel.swordholder.AiFixture.V
import com.zenlerel.swordholder.AiFixture.addBook
import com.zenlerel.swordholder.AiFixture.db
import com.zenlerel.swordholder.AiFixture.editorTexts
import com.zenlerel.swordholder.AiFixture.longText
import com.zenlerel.swordholder.AiFixture.open
import com.zenlerel.swordholder.AiFixture.passage
import com.zenlerel.swordholder.AiFixture.reply
import com.zenlerel.swordholder.AiFixture.settings
import com.zenlerel.swordholder.AiFixture.summary
import com.zenlerel.swordholder.AiFixture.userPrompt
import com.zenlerel.swordholder.AiFixture.volume
import com.zenlerel.swordholder.ComposeDriver.click
import com.zenlerel.swordholder.ComposeDriver.find
import com.zenlerel.swordholder.ComposeDriver.nodes
import com.zenlerel.swordholder.ComposeDriver.settle
import com.zenlerel.swordholder.ComposeDriver.texts
import com.zenlerel.swordholder.ComposeDriver.typeInto
import com.zenlerel.swordholder.ComposeDriver.waitForText
import com.zenlerel.swordholder.ComposeDriver.waitUntil
import com.zenlerel.swordholder.model.NovelInfoHelper
import com.zenlerel.swordholder.model.NovelSummaryHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.chatserver.ChatCompletionsServer

/** J14: passage and volume summaries in the editor, and the rules that put them into prompts. */
@RunWith(RobolectricTestRunner::class)
class SummariesTest {
    /**
     * Checks each part in turn and puts the whole text in the failure message, so a wrong prompt
     * can be read straight from the failed test.
     */
    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue("missing \"$it\" in:\n$text", text.contains(it)) }

    /** Clicks the first clickable node that [pick] accepts among those beside [anchor]. */
    private fun clickNear(anchor: String, pick: (SemanticsNode) -> Boolean) {
        // The anchor's parent is the group whose descendants are searched, and the parent itself
        // is skipped. The walk is depth-first: a qualifying node is returned before its children
        // are visited.
        val parent = find(anchor, exact = true)!!.parent!!
        fun walk(n: SemanticsNode): SemanticsNode? =
            if (n != parent && n.config.getOrNull(SemanticsActions.OnClick) != null && pick(n)) n else n.children.firstNotNullOfOrNull(::walk)
        // The non-null assertions make the test fail at once if the anchor, its parent or a
        // matching clickable node is missing.
        walk(parent)!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /**
     * Null when the node carries no toggleable state, so a non-null result marks a checkbox-like
     * node.
     */
    private fun checkbox(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.ToggleableState)

    @After
    fun closeEditors() = AiFixture.closeEditors()

    @Test
    fun summariesOfPassagesAndVolumesAreMadeEditedStoredAndUsedByLaterPrompts() {
        // The stub's url and a key in settings send every prompt in this test to the local server,
        // whose requests are kept for inspection.
        val server = ChatCompletionsServer().start()
        settings("deepseekModelUrl" to server.url, "deepseekApiKey" to "test-key")
        val chapters = listOf("序章", "第一章", "第二章", "第三章", "第四章", "第五章")
        // volumeOf[i] is the volume index for chapter i. Its -1 places 序章 outside both volumes,
        // 第一章 and 第二章 fall in 卷一, and the last three chapters fall in 卷二.
        val volumeOf = listOf(-1, 0, 0, 1, 1, 1)
        val bookId = addBook("摘要之书", "一部小说", listOf(V("卷一"), V("卷二")), chapters.mapIndexed { i, t -> P(t, volumeOf[i], "正文$i") })
        open(bookId)
        waitForText("正文5", exact = true)

        // The current passage: made, shown, edited.
        click("摘要", exact = true)
        // The five passages before 第五章 have no summary yet, hence the count of 5.
        waitForText("前文无摘要章节：5")
        click("生成本章摘要")
        // The summary is null until stored; comparing it with the editor's texts makes the wait
        // cover both storage and display.
        waitUntil("the passage summary stored and shown") { summary(bookId, "第五章")?.let { editorTexts().contains(it) } == true }
        val own = server.requests.last()
        assertEquals(reply(own), summary(bookId, "第五章"))
        // The current chapter goes in full under its own heading. The earlier chapters of its
        // volume 卷二 are listed after the ==卷二== heading.
        assertHas(userPrompt(own), "【【【本章内容】】】\n== 第五章 ==\n\n正文5", "第一章（摘要）", "第二章\n\n正文2", "==卷二==\n\n第三章\n\n正文3")
        // The generated reply sits in an editable field found by its text; replacing it checks
        // that saving overwrites the stored summary.
        typeInto(reply(own), "手写的第五章摘要")
        click("保存")
        waitUntil("the edited summary saved") { summary(bookId, "第五章") == "手写的第五章摘要" }

        // A volume: its passages lacking summaries first (序章 before it too), then the volume.
        click("目录")
        // 卷一's more button is found as a clickable node, near the label, with a child whose text
        // contains 更多.
        clickNear("卷一") { n -> n.children.any { "更多" in it.texts() } }
        click("卷摘要")
        waitForText("卷一 摘要")
        var before = server.requests.size
        click("生成摘要")
        // Four requests: one each for 序章, 第一章 and 第二章, which lack summaries, then one for the
        // volume itself, whose reply is shown.
        waitUntil("the volume summary shown") { server.requests.size == before + 4 && editorTexts().contains(reply(server.requests.last())) }
        val asked = server.requests.drop(before)
        // The passage requests come first and in book order, and each reply is stored as that
        // passage's summary.
        listOf("序章", "第一章", "第二章").forEachIndexed { i, t ->
            assertHas(userPrompt(asked[i]), "【【【本章内容】】】\n== $t ==")
            assertEquals(reply(asked[i]), summary(bookId, t))
        }
        val volumeSummary = reply(asked[3])
        // The volume prompt puts 序章's new summary under 前文内容, and 卷一's passages, by their
        // summaries, under 本卷内容.
        assertHas(userPrompt(asked[3]), "【【【前文内容】】】\n序章（摘要）\n\n${summary(bookId, "序章")}",
            "【【【本卷内容】】】\n== 卷一== \n\n== 第一章 == \n\n${summary(bookId, "第一章")}")
        // Ticks the checkbox beside the 使用本卷摘要 label so the saved volume is marked to use its
        // summary.
        clickNear("使用本卷摘要") { checkbox(it) != null }
        waitUntil("the box ticked") { nodes().any { checkbox(it) == ToggleableState.On } }
        click("保存")
        // Waits until both the flag and the stored text match the generated reply.
        waitUntil("the volume summary stored and used") { volume(bookId, "卷一").let { it.summaryUse && longText(it.summaryId) == volumeSummary } }

        // The earlier passages still lacking one, then the current: the collapsed volume stands in the prompts.
        click("摘要", exact = true)
        // Seeing the hand-written text again shows the earlier save survived the trip through the
        // table of contents.
        waitForText("手写的第五章摘要")
        before = server.requests.size
        click("补全前文摘要")
        // Three requests: 第三章 and 第四章, still lacking summaries, then 第五章, whose new reply replaces
        // the hand-written summary.
        waitUntil("the rest summarized") { server.requests.size == before + 3 && summary(bookId, "第五章") == reply(server.requests.last()) }
        val rest = server.requests.drop(before)
        listOf("第三章", "第四章").forEachIndexed { i, t -> assertEquals(reply(rest[i]), summary(bookId, t)) }
        // 卷一 now uses its summary and is not the current volume, so it collapses to one 卷摘要 entry
        // and its chapter names drop out.
        assertHas(userPrompt(rest[2]), "序章（摘要）\n\n${summary(bookId, "序章")}", "==卷一==\n\n卷摘要：$volumeSummary", "第三章\n\n正文3")
        assertFalse(userPrompt(rest[2]).contains("第一章"))
        // No prompt sent during the test may keep an unfilled placeholder.
        assertFalse(server.requests.any { userPrompt(it).contains("\${") })
        server.stop()
    }

    @Test
    fun aSummaryWrittenByHandForAPassageLackingOneStaysLinkedAsThePassageIsEdited() {
        // A single passage with no volume and no summary.
        val bookId = addBook("手写摘要", "", emptyList(), listOf(P("第一章", -1, "正文")))
        open(bookId)
        waitForText("正文", exact = true)
        click("摘要", exact = true)
        // There is no earlier passage, so none lacks a summary.
        waitForText("前文无摘要章节：0")
        // The empty summary field is found by its empty text.
        typeInto("", "手写的摘要")
        click("保存")
        waitUntil("the summary saved") { summary(bookId, "第一章") == "手写的摘要" }
        // Editing the body after writing the summary must leave the summary linked to the passage.
        typeInto("正文", "正文续写")
        waitUntil("the text saved") { longText(passage(bookId, "第一章").contentId) == "正文续写" }
        assertEquals("手写的摘要", summary(bookId, "第一章"))
    }

    @Test
    fun previousChaptersGiveSummariesThenFullTextAndCollapseOtherVolumesUsingTheirSummary() {
        // Volumes A, B and D are built with a third argument of true, C without it, and D's
        // summary is only spaces; E has no summary.
        val bookId = addBook("规则", "", listOf(V("A", "VA", true), V("B", "VB", true), V("C", "VC"), V("D", "  ", true), V("E")),
            listOf(P("p0", -1, "t0", "s0"), P("a1", 0, "ta1", "sa1"), P("a2", 0, "ta2"), P("b1", 1, "tb1", "sb1"), P("b2", 1, "tb2"),
                P("b3", 1, "tb3"), P("c1", 2, "tc1", "sc1"), P("d1", 3, "td1", "sd1"), P("e1", 4, "te1")))
        val helper = NovelInfoHelper(bookId)
        // The result shows that the last fullText passages before the current one come in full and
        // earlier ones by summary. For b3 with 1, b2 is given in full while b1 gives sb1.
        fun previous(id: Int, fullText: Int) = runBlocking { helper.getPreviousChapterSummaries(id, fullText, bookId) }
        // The current passage's own volume is listed chapter by chapter even though it uses its summary.
        assertEquals("p0（摘要）\n\ns0\n\n\n==A==\n\n卷摘要：VA\n\n\n==B==\n\nb1（摘要）\n\nsb1\n\n\nb2\n\ntb2\n\n\n",
            previous(passage(bookId, "b3").passageId, 1))
        // C does not use its summary and D's is blank; an unknown id stands for the last passage.
        val atEnd = "p0（摘要）\n\ns0\n\n\n==A==\n\n卷摘要：VA\n\n\n==B==\n\n卷摘要：VB\n\n\n==C==\n\nc1（摘要）\n\nsc1\n\n\n==D==\n\nd1\n\ntd1\n\n\n==E==\n\n"
        // For e1, d1 comes in full though it has sd1, because it is the one passage just before. D
        // stays expanded since its summary is blank, and only E's heading is listed.
        assertEquals(atEnd, previous(passage(bookId, "e1").passageId, 1))
        // An id that matches no passage gives the same text as the last passage, e1.
        assertEquals(atEnd, previous(-1, 1))
    }

    @Test
    fun passagesLackingASummaryAreThoseBeforeWithNoneOrABlankOneAndSettingOneStoresOneText() {
        // a1 has no summary and a2's is a single space; both count as lacking.
        val bookId = addBook("缺摘要", "", listOf(V("A"), V("B")),
            listOf(P("p0", -1, "t0", "s0"), P("a1", 0, "ta1"), P("a2", 0, "ta2", " "), P("b1", 1, "tb1", "sb1"), P("b2", 1, "tb2")))
        val helper = NovelSummaryHelper(bookId)
        // A null title maps to -1, which asks about every passage in the book.
        fun lacking(title: String?) = runBlocking { helper.getNonSummaryPassagesBefore(title?.let { passage(bookId, it).passageId } ?: -1) }.map { it.title }
        // Before b2 the lacking passages are a1 and a2; p0 and b1 have summaries.
        assertEquals(listOf("a1", "a2"), lacking("b2"))
        assertEquals(listOf("a1"), lacking("a2"))
        // With -1, b2, the last passage, is included too.
        assertEquals(listOf("a1", "a2", "b2"), lacking(null))

        // Counts every stored long text, so the next steps can see whether setting a summary adds
        // a row.
        val texts = { db { longTextDao().getAllTexts().first().size } }
        val count = texts()
        // a1 had no summary text, so setting one adds exactly one long text.
        runBlocking { NovelInfoHelper(bookId).setPassageSummary(passage(bookId, "a1").passageId, "新摘要") }
        assertEquals(count + 1, texts())
        assertEquals("新摘要", summary(bookId, "a1"))
        // a2 already had a blank summary text, so setting it rewrites that text and the count
        // stays at count + 1.
        runBlocking { NovelInfoHelper(bookId).setPassageSummary(passage(bookId, "a2").passageId, "改过") }
        assertEquals(count + 1, texts())
        // Only b2 still lacks a summary.
        assertEquals(listOf("b2"), lacking(null))
    }
}
