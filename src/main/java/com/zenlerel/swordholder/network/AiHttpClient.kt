/*
 * Builds one shared OkHttpClient whose connect, read and write timeouts are all set to 300
 * seconds.
 */
package com.zenlerel.swordholder.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * These values are in seconds, as the builder calls pass TimeUnit.SECONDS.
 */
const val AI_HTTP_CONNECT_TIMEOUT = 300L
const val AI_HTTP_READ_TIMEOUT = 300L
const val AI_HTTP_WRITE_TIMEOUT = 300L

val aiHttpClient: OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(AI_HTTP_CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(AI_HTTP_READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(AI_HTTP_WRITE_TIMEOUT, TimeUnit.SECONDS)
        .build()
