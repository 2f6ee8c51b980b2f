/*
 * Seeds the user database directly through its DAOs, writes config values, opens
 * PassageEditActivity under Robolectric, and reads passages and texts back. Database calls run in
 * runBlocking on Dispatchers.IO, so test code stays synchronous. Opened activity controllers are
 * tracked so closeEditors can destroy them between tests. reply rebuilds the server's answer from
 * a request, so a test can predict the inserted text.
 */
package com.zenlerel.swordholder

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.alibaba.fastjson.JSONObject
import com.zenlerel.swordholder.ComposeDriver.click
import com.zenlerel.swordholder.ComposeDriver.nodes
import com.zenlerel.swordholder.ComposeDriver.settle
import com.zenlerel.swordholder.ComposeDriver.typeInto
import com.zenlerel.swordholder.data.UserDatabase
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.data.dao.LongText
import com.zenlerel.swordholder.data.dao.Passage
import com.zenlerel.swordholder.data.dao.Volume
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.model.user.UserManager
import com.zenlerel.swordholder.ui.activity.PassageEditActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Books, settings and the stand-in's replies shared by AiActionsTest and SummariesTest. */
object AiFixture {
    /**
     * A null summary stores no text and leaves summaryId at -1.
     */
    data class V(val name: String, val summary: String? = null, val use: Boolean = false)
    /**
     * volume is an index into the volumes list given to addBook. A null summary leaves
     * simpleContentId at -1.
     */
    data class P(val title: String, val volume: Int, val text: String, val summary: String? = null)

    /**
     * Blocks the calling thread until the DAO work finishes on the IO dispatcher.
     */
    fun <T> db(block: suspend UserDatabase.() -> T): T = runBlocking(Dispatchers.IO) { userDb.block() }

    fun settings(vararg pairs: Pair<String, String>) =
        runBlocking { pairs.forEach { UserManager.instance.userConfigManager.saveConfig(it.first, it.second) } }

    /** A book whose last passage is the one last browsed; volume -1 means no volume. */
    fun addBook(name: String, description: String, volumes: List<V>, passages: List<P>): Int = db {
        val id = bookDao().addBook(Book(bookName = name, bookDescription = description)).toInt()
        // Null content inserts nothing and yields -1. Otherwise the new LongText row id is
        // returned.
        suspend fun text(content: String?) = if (content == null) -1 else longTextDao().insert(LongText(content = content)).toInt()
        // Each volume's order is its list index.
        val volumeIds = volumes.mapIndexed { i, v ->
            volumeDao().insert(Volume(name = v.name, order = i, bookId = id, summaryId = text(v.summary), summaryUse = v.use)).toInt()
        }
        var last = -1
        // Orders go 0, 10, 20 and so on. Any out-of-range index, such as -1, maps to volumeId -1.
        // last ends as the final passage's id.
        passages.forEachIndexed { i, p ->
            last = passageDao().insert(Passage(contentId = text(p.text), simpleContentId = text(p.summary), bookId = id,
                title = p.title, volumeId = volumeIds.getOrElse(p.volume) { -1 }, order = i * 10)).toInt()
        }
        // The editor therefore opens on the final passage. With no passages the id stays -1.
        bookDao().updateLastBrowsePassageId(id, last)
        id
    }

    /**
     * single throws unless exactly one passage has that title.
     */
    fun passage(bookId: Int, title: String) = db { passageDao().getPassagesByBookId(bookId).first().single { it.title == title } }
    fun volume(bookId: Int, name: String) = db { volumeDao().getVolumeByBookId(bookId).first().single { it.name == name } }
    /**
     * Null when no text row has that id.
     */
    fun longText(id: Int): String? = db { longTextDao().getTextById(id).first()?.content }
    fun summary(bookId: Int, title: String) = longText(passage(bookId, title).simpleContentId)

    /** Opens the editor on [bookId] as the 作品 tab does. */
    fun open(bookId: Int): PassageEditActivity {
        // Pauses Robolectric's choreographer so frames do not run on their own.
        ShadowChoreographer.setPaused(true)
        val app = ApplicationProvider.getApplicationContext<SwordHolderApplication>()
        val intent = Intent(app, PassageEditActivity::class.java).putExtra("bookId", bookId)
        // setup() drives create, start and resume. The controller is recorded before settling so
        // closeEditors can destroy it later.
        return Robolectric.buildActivity(PassageEditActivity::class.java, intent).setup().also { opened += it }.get().also { settle() }
    }

    private val opened = mutableListOf<ActivityController<*>>()

    /** Compose's frame clock outlives a test: an editor left open would stall the next test's screens. */
    fun closeEditors() {
        // Activities are torn down in lifecycle order, then the list is emptied.
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        settle()
    }

    /**
     * Collects the text of every node that has editable text, so it includes the title field as
     * well as the body.
     */
    fun editorTexts() = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    /** Action bar AI → the action → the instruction → 确定. */
    fun runAction(name: String, instruction: String) {
        // Order matters: each click opens the next dialog or menu that the following step looks
        // for.
        click("AI", exact = true)
        click(name, exact = true)
        typeInto("要求", instruction)
        click("确定", exact = true)
    }

    /**
     * Takes the last user message, and throws if the request has none.
     */
    fun userPrompt(request: JSONObject): String =
        request.getJSONArray("messages").map { it as JSONObject }.last { it.getString("role") == "user" }.getString("content")

    /** The reply the stand-in computes for [request]. */
    fun reply(request: JSONObject) =
        "[${request.getString("model")}] 收到${request.getJSONArray("messages").size}条消息：${userPrompt(request).take(20)}"
}
