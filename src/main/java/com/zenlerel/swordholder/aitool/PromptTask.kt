/*
 * Runs one streamed chat request as a task. call sends the message list to the LLM API, appends
 * the streamed reasoning and answer chunks into two builders, and publishes each running snapshot
 * through two state flows. deepThought and content replay those snapshots until the inherited end
 * flow turns true, then emit the last value once. message merges both into an "aiProgress:" JSON
 * line, while progress only watches end. cancel stops the inherited task, then the open event
 * source.
 */
package com.zenlerel.swordholder.aitool

import com.alibaba.fastjson.JSONObject
import com.zenlerel.swordholder.task.AbstractTask
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.sse.EventSource

class PromptTask(name: String = "", private val api: AbstractLlmApi) : AbstractTask<List<Message>, Message>(name) {
    /**
     * Set by call and read by cancel, which can run on another coroutine or thread.
     */
    @Volatile
    private var eventSource: EventSource? = null

    private val _deepThought = MutableStateFlow("")
    val deepThought : Flow<String> = flow {
            val thought = this@PromptTask.end.combine(_deepThought) { end, deepThought  ->
                end to deepThought
            }
            // takeWhile drops the first pair whose end is true, so the emit below re-sends the
            // latest text that pair would have carried.
            thought.takeWhile { it.first != true }.collect{ emit(it.second) }
            emit(_deepThought.value)
        }

    private val _content = MutableStateFlow("")
    val content : Flow<String> = flow {
            val content = this@PromptTask.end.combine(_content) { end, content  ->
                end to content
            }
            content.takeWhile { it.first != true }.collect{ emit(it.second) }
            emit(_content.value)
        }

    // Simulated progress that creeps towards 99 until the task ends, then reports 100.
    override val progress: Flow<Pair<Int, Int>> = flow {

            var fakeProgress: Double = 1.0
            val progress = flow {
                while (true) {
                    if(isEnd()) break
                    // Each step multiplies by a factor between 0.98 and 1. For example, 1.0 times
                    // 0.99 gives 0.99, which emits (0.01 * 99).toInt() = 0. fakeProgress stays
                    // above zero, so the value never reaches 99.
                    fakeProgress = fakeProgress * (1-(Math.random() / 50))
                    emit(((1 - fakeProgress ) * 99).toInt())
                    delay((Math.random() * 1500).toLong())
                }
            }.combine(end){
                    a, b -> a to b
            }

            progress.takeWhile { it.second != true }.collect{ emit(it.first to 100) }

            emit(100 to 100)
        }

    /**
     * Any change on either side rebuilds the JSON with the latest value of both.
     */
    override val message: Flow<String> = deepThought.combine(content) { deepThought , content ->
            val messageJson = JSONObject()
            messageJson["deepThought"] = deepThought
            messageJson["content"] = content
            "aiProgress:${messageJson.toJSONString()}"
        }

    override suspend fun call(param: List<Message>): Message {
        // This first thought shows the prompt's context length. The first reasoning chunk then
        // replaces it, because deepThoughtBuilder starts empty.
        _deepThought.emit("提示词长度：${param.toMutableList().getContextLength()}")
        val contentBuilder = StringBuilder()
        val deepThoughtBuilder = StringBuilder()
        return suspendCancellableCoroutine { continuation ->
            eventSource = api.chatStream(param.toMutableList(), object : AbstractLlmApi.StreamCallback {
                override fun onChunk(chunk: String) {
                    contentBuilder.append(chunk)
                    // The stream calls back on its one reader thread, in order, so each snapshot is
                    // taken and set there; a state flow's value is set without suspending.
                    _content.value = contentBuilder.toString()
                }
                override fun onDeepThought(reasoning: String) {
                    deepThoughtBuilder.append(reasoning)
                    _deepThought.value = deepThoughtBuilder.toString()
                }
                override fun onComplete() {
                    val message = Message("assistant", contentBuilder.toString(), deepThoughtBuilder.toString())
                    continuation.resume(message)
                }
                override fun onError(e: Exception) {
                    // The exception surfaces to call's caller through the suspended coroutine.
                    continuation.resumeWithException(e)
                }
            })
        }
    }

    override suspend fun cancel() {
        super.cancel()
        // This is null if call has not opened a stream yet, and then nothing is cancelled here.
        eventSource?.cancel()
    }
}
