/*
 * Defines the sampling settings shared by LLM clients and the two chat calls every client must
 * provide: a blocking one and a streaming one. Subclasses read these mutable fields each time they
 * build a request. Streamed output comes back through StreamCallback.
 */
package com.zenlerel.swordholder.aitool

import java.io.IOException

import okhttp3.sse.EventSource

abstract class AbstractLlmApi {
    abstract val model:String
    var maxTokens:Int = 128 * 100
    var temperature:Float = 1f
    var topP:Float = 1f
    var presencePenalty:Float = 0f
    var frequencyPenalty:Float = 0f
    //{
    //  "type":"text"
    //  or
    //  "type": "json_object"
    //}
    var responseFormat:String = "{\"type\":\"text\"}"
    /**
     * Null or an empty list means no stop sequence is sent.
     */
    var stops:List<String>?=null

    @Throws(IOException::class)
    abstract fun chat(messages: MutableList<Message>):Message?

    abstract fun chatStream(messages:MutableList<Message>, callback: StreamCallback):EventSource

    interface StreamCallback {
        fun onDeepThought(reasoning: String)
        fun onChunk(chunk: String)
        fun onComplete()
        fun onError(e: Exception)
    }
}
