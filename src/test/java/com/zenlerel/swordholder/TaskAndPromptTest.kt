/*
 * Checks prompt templating and the task framework the AI jobs run in. Prompts take a params
 * object's map and fill its ${name} placeholders, leaving unknown ones as written. Tasks expose
 * progress as a (done, total) flow and a message flow, and execute returns a Result. A cancel
 * issued while a body runs still fails the result after the body returns. Gates built from
 * CompletableDeferred hold bodies at a known progress point so the cancel lands mid-run, and a
 * 10-second timeout turns a hang into a failure.
 */
package com.zenlerel.swordholder

import com.zenlerel.swordholder.model.prompt.PROMPT_COMMENT
import com.zenlerel.swordholder.model.prompt.PROMPT_REWRITE
import com.zenlerel.swordholder.model.prompt.PROMPT_WRITE
import com.zenlerel.swordholder.model.prompt.Prompt
import com.zenlerel.swordholder.model.textaction.CommentParams
import com.zenlerel.swordholder.model.textaction.GenerateTextParams
import com.zenlerel.swordholder.model.textaction.RewriteTextParams
import com.zenlerel.swordholder.task.AbstractTask
import com.zenlerel.swordholder.task.DirectTask
import com.zenlerel.swordholder.task.NeedPrepareTask
import com.zenlerel.swordholder.task.Task
import com.zenlerel.swordholder.task.TaskCancelException
import com.zenlerel.swordholder.task.combineTasks
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The task classes the AI jobs run in (progress, chaining, cancel) and the prompts' placeholders. */
class TaskAndPromptTest {
    /**
     * Any task that never finishes fails the test with a timeout instead of blocking the run.
     */
    private fun <T> within(block: suspend kotlinx.coroutines.CoroutineScope.() -> T): T = runBlocking { withTimeout(10_000) { block() } }

    @Test
    fun promptsFillEveryPlaceholderOfTheirParamsAndKeepUnknownOnes() {
        // The six positional arguments fill the six sections of the user message in order.
        val write = PROMPT_WRITE.toMessageList(GenerateTextParams("书名：甲", "前文", "本章", "文笔", "续写要求", "后文").toMap())
        assertEquals(listOf("system", "user"), write.map { it.role })
        // Sections are separated by three newlines, and the last one ends without any.
        assertEquals("【【【小说信息】】】\n书名：甲\n\n\n【【【前文内容】】】\n前文\n\n\n【【【本章开头】】】\n本章\n\n\n【【【文笔要求】】】\n文笔\n\n\n" +
            "【【【续写内容】】】\n续写要求\n\n\n【【【承接内容】】】\n后文", write[1].content)
        val rewrite = PROMPT_REWRITE.toMessageList(RewriteTextParams("i", "p", "c", "w", "段落", "a").toMap())
        val comment = PROMPT_COMMENT.toMessageList(CommentParams("i", "p", "c", "选段", "问题").toMap())
        assertTrue(rewrite[1].content.contains("【【【段落内容】】】\n段落\n") && comment[1].content.endsWith("【【【用户提问】】】\n问题"))
        (write + rewrite + comment).forEach { assertFalse(it.content, it.content.contains("\${")) }
        // a is filled with 1 while the unknown ${b} stays literally in the text.
        assertEquals("1-\${b}", Prompt(listOf("user" to "\${a}-\${b}")).toMessageList(mapOf("a" to "1")).single().content)
    }

    @Test
    fun aTaskEndsAtFullProgressAndACancelFailsItEvenIfItsBodyIgnoresIt() = within {
        // The body reports 2 of 4, but after it returns the progress is set to 4 of 4.
        val task = Task<Int, Int>("t", 4) { updateProgress(2, 4); updateMessage("一半"); it * 2 }
        // Before execute, progress is 0 of the declared total.
        assertEquals(0 to 4, task.progress.first())
        assertEquals(6, task.execute(3).getOrThrow())
        assertEquals(4 to 4, task.progress.last())
        assertEquals("一半", task.message.last())

        val gate = CompletableDeferred<Unit>()
        val slow = Task<Unit, String>("slow", 2) { updateProgress(1, 2); gate.await(); "done" }
        val result = async { slow.execute(Unit) }
        // Waits until the body has reached the gate, so the cancel arrives while it runs.
        slow.progress.first { it == 1 to 2 }
        slow.cancel()
        // The body then finishes normally with "done", yet the result must still be a
        // TaskCancelException.
        gate.complete(Unit)
        assertTrue(result.await().exceptionOrNull() is TaskCancelException)
    }

    @Test
    fun combinedAndConvertedTasksAddProgressRunInOrderStopOnFailureAndCancelTogether() = within {
        val a = Task<Int, Int>("a", 2) { it + 1 }
        // The combined total is the sum of the parts, 2 + 3 = 5.
        val combined = a.combineTask("c", Task<Int, String>("b", 3) { "v$it" })
        assertEquals(0 to 5, combined.progress.first())
        val converted = combined.convert { it.length }
        // 1 goes through a to 2, through b to "v2", and its length is 2.
        assertEquals(2, converted.execute(1).getOrThrow())
        assertEquals(5 to 5, converted.progress.last())

        var ranB = false
        // When the first task throws, the second never runs, and the error's message passes
        // through unchanged.
        val failing = Task<Int, Int> { error("坏了") }.combineTask(task = Task<Int, Int> { ranB = true; it })
        assertEquals("坏了", failing.execute(0).exceptionOrNull()!!.message)
        assertFalse(ranB)

        // Each task appends its string in list order, so "s" becomes "s123" and progress ends at 3
        // of 3.
        val chain = combineTasks("链", listOf("1", "2", "3").map { s -> Task<String, String> { it + s } })
        assertEquals("s123", chain.execute("s").getOrThrow())
        assertEquals(3 to 3, chain.progress.last())
        // An empty chain returns its input unchanged.
        assertEquals("s", combineTasks<String>("空", emptyList()).execute("s").getOrThrow())

        val gate = CompletableDeferred<Unit>()
        var innerResult: Result<Int>? = null
        // finallyDo records the inner task's own result, to check that it saw the cancellation as
        // well.
        val inner = Task<Int, Int>("inner", 2) { updateProgress(1, 2); gate.await(); it }.finallyDo { innerResult = it }
        val outer = a.combineTask(task = inner).convert { it }
        val result = async { outer.execute(0) }
        inner.progress.first { it == 1 to 2 }
        // Cancelling the outermost wrapper must reach the inner task through both convert and
        // combineTask.
        outer.cancel()
        gate.complete(Unit)
        assertTrue(result.await().exceptionOrNull() is TaskCancelException)
        assertTrue(innerResult!!.exceptionOrNull() is TaskCancelException)
    }

    @Test
    fun aTaskNeedingPreparationScalesBothProgressesAndCancelReachesThePreparedTask() = within {
        // The preparation yields a DirectTask holding "x", and progress ends at 100 of 100.
        val direct = NeedPrepareTask<Unit, String>(prepareTask = Task { DirectTask(obj = "x") })
        assertEquals("x", direct.execute(Unit).getOrThrow())
        assertEquals(100 to 100, direct.progress.last())

        val prepGate = CompletableDeferred<Unit>()
        val gate = CompletableDeferred<Unit>()
        var innerResult: Result<String>? = null
        val inner = Task<Unit, String>("inner", 10) { updateProgress(5, 10); gate.await(); "ok" }.finallyDo { innerResult = it }
        val prepare = Task<Unit, AbstractTask<Unit, String>>("prep", 2) { updateProgress(1, 2); prepGate.await(); inner }
        // The weights 3 and 97 scale each part into 100. Preparation at 1 of 2 gives 1 (1.5
        // truncated), and the prepared task at 5 of 10 gives 3 + 48.5, truncated to 51.
        val task = NeedPrepareTask("np", 3, 97, prepare)
        val result = async { task.execute(Unit) }
        task.progress.first { it == 1 to 100 }
        prepGate.complete(Unit)
        task.progress.first { it == 51 to 100 }
        // Once preparation finishes, tasks lists the preparation followed by the task it produced.
        assertEquals(listOf(prepare, inner), task.tasks)
        // The cancel must reach the prepared inner task, which records a TaskCancelException.
        task.cancel()
        gate.complete(Unit)
        assertTrue(result.await().exceptionOrNull() is TaskCancelException)
        assertTrue(innerResult!!.exceptionOrNull() is TaskCancelException)
    }
}
