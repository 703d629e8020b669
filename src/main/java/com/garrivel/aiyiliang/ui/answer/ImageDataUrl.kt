/*
 * Turns a base64 image data URL into a Compose ImageBitmap, returning null for malformed input.
 */
package com.garrivel.aiyiliang.ui.answer

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** data:image/...;base64,xxx → ImageBitmap；格式不符或解码失败时返回 null */
fun decodeDataUrl(data: String): ImageBitmap? {
    val idx = data.indexOf(",")
    if (!data.startsWith("data:image") || idx < 0) return null
    // Invalid base64 throws and becomes null; unreadable image bytes also yield null.
    return runCatching {
        // Everything after the first comma is the payload; the media type before it is ignored.
        val b64 = data.substring(idx + 1)
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
}
