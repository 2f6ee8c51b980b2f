package com.zenlerel.swordholder

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * Reads and drives what Compose shows in every window of the app (dialogs and popups included),
 * through the semantics tree of each window root, as Compose's own test rules do.
 */
object ComposeDriver {
    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return synchronized(instance) { ArrayList(field.get(instance) as List<View>) }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out.add(node); node.children.forEach(::walk) }
        windowRoots().flatMap(::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun allTexts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * Lets the main looper, frames and the app's background coroutines run for a while; like
     * Compose's test rules, it measures and lays out each root, which Robolectric never draws.
     */
    fun settle(rounds: Int = 20) = repeat(rounds) {
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
        windowRoots().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
        Thread.sleep(5)
    }

    fun waitUntil(what: String, rounds: Int = 400, condition: () -> Boolean) {
        repeat(rounds) {
            if (condition()) return
            settle(1)
        }
        throw AssertionError("timed out waiting for $what; screen shows ${allTexts()}")
    }

    fun waitForText(text: String, exact: Boolean = false) =
        waitUntil("\"$text\"") { find(text, exact) != null }

    fun find(text: String, exact: Boolean = false): SemanticsNode? = nodes().lastOrNull { node ->
        node.texts().any { if (exact) it == text else it.contains(text) }
    }

    private fun actionable(text: String, exact: Boolean, has: (SemanticsNode) -> Boolean): SemanticsNode {
        waitForText(text, exact)
        // The last match that has an actionable ancestor (or is one), e.g. an icon's description
        // when a plain label with the same text follows it.
        nodes().filter { n -> n.texts().any { if (exact) it == text else it.contains(text) } }.asReversed().forEach {
            var node: SemanticsNode? = it
            while (node != null && !has(node)) node = node.parent
            if (node != null) return node
        }
        throw AssertionError("no actionable node for \"$text\"; screen shows ${allTexts()}")
    }

    fun click(text: String, exact: Boolean = false, rounds: Int = 20) {
        val node = actionable(text, exact) { it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle(rounds)
    }

    fun longClick(text: String, exact: Boolean = false) {
        val node = actionable(text, exact) { it.config.getOrNull(SemanticsActions.OnLongClick) != null }
        node.config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
    }

    /** Types into the text field whose current text or label contains [field]. */
    fun typeInto(field: String, value: String, exact: Boolean = false) {
        val node = actionable(field, exact) { it.config.getOrNull(SemanticsActions.SetText) != null }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** Puts the cursor (or a selection up to [end]) into the text field whose text or label contains [field]. */
    fun select(field: String, start: Int, end: Int = start) {
        val node = actionable(field, false) { it.config.getOrNull(SemanticsActions.SetSelection) != null }
        node.config[SemanticsActions.SetSelection].action!!.invoke(start, end, true)
        settle()
    }

    fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)
}
