/*
 * Holds the default base address used when no model address is configured.
 */
package com.zenlerel.swordholder.aitool

object Constants{
    const val DEEPSEEK_API_URL = "https://api.deepseek.com"
}
