/*
 * Decodes an app asset into a Compose image bitmap and returns null instead of throwing.
 */
package com.garrivel.aiyiliang.ui.answer

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal class LoadAssetBitmap(
    private val context: Context,
    private val assetPath: String,
) {
    suspend operator fun invoke(): ImageBitmap? =
        runCatching {
            // `use` closes the stream. A null from decodeStream gives null, and runCatching turns
            // any open or decode exception into null.
            context.assets.open(assetPath).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
}
