/*
 * Sends chat requests to a chat-completions endpoint through the shared aiHttpClient. chat and
 * chatStream both start the same way: buildRequestBody turns the message list and the inherited
 * settings into one JSON body, and buildHttpRequest wraps that body in an authorized POST. chat
 * then blocks and turns the first choice into a Message. chatStream instead opens a
 * server-sent-events connection and passes each delta's answer text and reasoning text to the
 * callback as they arrive.
 */
package com.zenlerel.swordholder.aitool

import android.util.Log

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.zenlerel.swordholder.network.aiHttpClient

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

class DeepSeekApi(private val apiKey: String,
                  private val deepseekModel:String,
                  val url: String = Constants.DEEPSEEK_API_URL): AbstractLlmApi() {

    /**
     * Blocks the calling thread through execute(), so on Android it has to run off the main
     * thread; network failures surface as IOException.
     */
    @Throws(IOException::class)
    override fun chat(messages:MutableList<Message>): Message? {
        // 1. 构建请求体 JSON
        val jsonBody = buildRequestBody(messages,false)

        // 2. 构建请求
        val request = buildHttpRequest(jsonBody)

        // 3. 发起 HTTP 请求
        aiHttpClient.newCall(request).execute().use { response ->  // 使用 use 简化资源管理
            if (!response.isSuccessful || response.body == null) {
                // A non-2xx status and a missing body both end here, and the exception carries
                // only the status code, not the server's error text.
                throw IOException("HTTP request failed with code: ${response.code}")
            }

            val responseBody = response.body!!

            // A null parse result is turned into an IOException so the caller gets the same
            // failure type as for HTTP errors.
            val jsonResponse = JSONObject.parseObject(responseBody.string()) ?: throw IOException("Failed to parse response JSON.")
            val choices = jsonResponse.getJSONArray("choices")

            // Returns null when choices is missing or empty. Otherwise only the first choice is
            // read, and that choice also yields null if it has no message.
            return choices?.takeIf { it.isNotEmpty() }?.let {
                val choice = it.getJSONObject(0)  //it是指的是choices这个JSONArray对象
                if (choice.containsKey("message")) {
                    val jsonObject = choice.getJSONObject("message")!!
                    parseJsonToMessage(jsonObject)
                } else {
                    null
                }
            }
        }
    }

    private fun buildHttpRequest(requestJson: JSONObject): Request {
        val jsonString = requestJson.toString()
        return Request.Builder()
            .url("$url/chat/completions")
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $apiKey")
            .post(jsonString.toRequestBody("application/json".toMediaType()))
            .build()
    }

    private fun parseJsonToMessage(jsonObject: JSONObject):Message{
        // Absent keys fall back to role "user" and empty text, so a reply without
        // reasoning_content gets an empty deepThought.
        val role = jsonObject.getOrDefault("role", "user").toString()
        val content = jsonObject.getOrDefault("content", "").toString()
        val deepThought = jsonObject.getOrDefault("reasoning_content", "").toString()
        return Message(role,content, deepThought)
    }

    private fun buildRequestBody(messages: List<Message>,stream:Boolean): JSONObject {
        val requestBody = JSONObject()
        // model resolves to the constructor's deepseekModel, so a given instance always targets
        // one model.
        requestBody["model"] = model
        requestBody["messages"] =  wrapMessages(messages)
        requestBody["max_tokens"] = maxTokens
        requestBody["temperature"] = temperature
        requestBody["top_p"] = topP
        requestBody["presence_penalty"] = presencePenalty
        requestBody["stream"] = stream
        requestBody["frequency_penalty"] = frequencyPenalty
        // responseFormat is parsed rather than inserted as text so that it goes out as a nested
        // JSON object; an invalid string throws here, before any request is made.
        val newRules = JSON.parse(responseFormat)
        requestBody["response_format"] = newRules
        stops?.let {
            if (it.isNotEmpty()) {
                //只有一个值时以单个字符串传入，否则传入列表
                if (it.size == 1){
                    requestBody["stop"] = it[0]
                }else {
                    requestBody["stop"] = it
                }
            }
        }
        requestBody["stream_options"] = null
        requestBody["tools"] = null
        requestBody["tool_choice"] = "none"
        requestBody["logprobs"] = false
        requestBody["top_logprobs"] = null

        return requestBody
    }
    /**
     * Only role and content are copied, so a Message's deepThought is never sent back to the
     * server.
     */
    private fun  wrapMessages(messages:List<Message>):JSONArray{
        val array = JSONArray()
        for (msg in messages){
            val json = JSONObject()
            json["role"] = msg.role
            json["content"] = msg.content
            array.add(json)
        }
        return array
    }

    override fun chatStream(
        messages: MutableList<Message>,
        callback: AbstractLlmApi.StreamCallback
    ): EventSource {
        val jsonBody = buildRequestBody(messages, true)

        // 2. 构建请求
        val request = buildHttpRequest(jsonBody)

        // newEventSource starts connecting at once; the returned EventSource is the caller's
        // handle for cancelling the stream.
        val factory = EventSources.createFactory(aiHttpClient)
        val eventSource = factory.newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                super.onOpen(eventSource, response)
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                super.onEvent(eventSource, id, type, data)
                try {
                    Log.d("DeepSeekApi", "onEvent: $data")
                    // The "[DONE]" marker ends the data but holds no JSON, so it is skipped here;
                    // completion is reported from onClosed instead.
                    if (data != "[DONE]") {
                        var jsonObject = JSON.parseObject(data)
                        val choices = jsonObject.getJSONArray("choices")
                        choices?.let {
                            if (it.isNotEmpty()){
                                // Every choice's delta is read. Answer text and reasoning text go
                                // to separate callbacks and empty pieces are dropped, so a
                                // reasoning-only chunk calls only onDeepThought.
                                for (i in 0 until it.size){
                                    jsonObject = it.getJSONObject(i).getJSONObject("delta")
                                    jsonObject?.let {
                                        val content = it.getOrDefault("content", "")?.toString() ?: ""
                                        if (content.isNotEmpty()) {
                                            callback.onChunk(content)
                                        }
                                        val reasoningContent = it.getOrDefault("reasoning_content", "")?.toString() ?: ""
                                        if (reasoningContent.isNotEmpty()) {
                                            callback.onDeepThought(reasoningContent)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A malformed event is logged and dropped without calling onError, so the
                    // stream keeps going.
                    Log.e("DeepSeekApi", "onEvent error: $e")
                }
            }

            override fun onClosed(eventSource: EventSource) {
                super.onClosed(eventSource)
                // onComplete fires only on a normal close; a failed stream is reported through
                // onError alone.
                callback.onComplete()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                super.onFailure(eventSource, t, response)
                // Wraps the throwable when there is one; otherwise uses the HTTP response message,
                // and "Unknown error" when there is no response either.
                val exception = t?.let { throwable ->
                    Exception(throwable)
                } ?: run {
                    Exception(response?.message ?: "Unknown error")
                }
                callback.onError(exception)
            }
        })
        return eventSource
    }

    override val model:String
        get() = this.deepseekModel
}
