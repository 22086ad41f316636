/*
 * Draws a 42 dp circular contact avatar. `ApiClient.absoluteUrl` turns the stored URL into one
 * that can be loaded, and Coil loads that image cropped to the circle. A null result switches to a
 * tinted badge showing the start of the name instead.
 */
package ir.dordavia.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ir.dordavia.app.data.remote.ApiClient
import ir.dordavia.app.ui.theme.DordaviaColors

/** A round avatar: the picture at [url], or the first two letters of [name] when there is none. */
@Composable
fun ContactAvatar(url: String?, name: String) {
    val image = ApiClient.absoluteUrl(url)
    val round = Modifier.size(42.dp).clip(CircleShape)
    if (image != null) {
        AsyncImage(model = image, contentDescription = null, contentScale = ContentScale.Crop, modifier = round)
    } else {
        Box(round.background(DordaviaColors.greenWash), contentAlignment = Alignment.Center) {
            // Surrounding spaces are trimmed before taking up to two characters. A blank name
            // shows the single fallback character instead.
            Text(name.trim().take(2).ifBlank { "؟" }, color = DordaviaColors.green, style = MaterialTheme.typography.labelLarge)
        }
    }
}
