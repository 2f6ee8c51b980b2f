/*
 * Holds one configuration entry as plain strings; name and extensionProperty can still be changed
 * after construction.
 */
package com.zenlerel.swordholder.model.config

import com.alibaba.fastjson.JSONObject

data class ConfigItem(
    val key: String = "",
    val type: String = "",
    var name: String = "",
    val defaultValue: String = "",
    val description: String = "",
    var extensionProperty: String = ""
) {
    /**
     * Reads each field by its own JSON key; a missing or null value becomes an empty string, like
     * the primary defaults.
     */
    constructor(json: JSONObject) : this(
        json.getString("key") ?: "",
        json.getString("type") ?: "",
        json.getString("name") ?: "",
        json.getString("defaultValue") ?: "",
        json.getString("description") ?: "",
        json.getString("extensionProperty") ?: ""
    )
}
