/*
 * Holds the default instrument locale and display names of supported locales.
 */
package com.garrivel.aiyiliang.data.scale

object ScaleLocale {
    /** 仪器内容默认语言（中文）。 */
    const val DEFAULT = "zh-CN"
    /** 支持的语言及其显示名。 */
    val labels = mapOf(
        "zh-CN" to "中文",
        "en-US" to "English",
    )
}
