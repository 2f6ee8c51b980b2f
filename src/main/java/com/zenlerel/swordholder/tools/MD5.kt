/*
 * Returns the MD5 of the string's UTF-8 bytes as lowercase hex digits.
 */
package com.zenlerel.swordholder.tools

import java.security.MessageDigest

fun String.toMD5(): String {
    return MessageDigest.getInstance("MD5").digest(toByteArray())
        .joinToString("") { "%02x".format(it) }
}
