package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.ServerResult
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 접수증(스캔) 보기. 서버에서 받은 스캔 이미지를 보여 주고 줌 확대/축소를 지원한다.
 */
@Composable
internal fun ScanView(photoId: String, context: FeatureContext) {
    // Keyed on photoId, so the image, error and zoom reset when another scan is shown, and the new
    // download restarts the effect below.
    var scanImage by remember(photoId) { mutableStateOf<ImageBitmap?>(null) }
    var scanError by remember(photoId) { mutableStateOf<String?>(null) }
    var zoom by remember(photoId) { mutableFloatStateOf(1f) }

    LaunchedEffect(photoId) {
        val bytes = downloadScan(context.client, photoId)
        context.checked(bytes)
        when (bytes) {
            is ServerResult.Err -> scanError = bytes.error.message
            is ServerResult.Ok -> {
                // 받은 데이터를 백그라운드에서 이미지로 디코드한다.
                scanImage = runCatching { withContext(Dispatchers.Default) { decodeScanImage(bytes) } }
                    .getOrElse {
                        scanError = "그림을 열 수 없어요."
                        null
                    }
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("스캔", style = MaterialTheme.typography.titleSmall, color = FlexColors.Grey900, modifier = Modifier.weight(1f))
        // Zoom never drops below 1, so this is disabled at 100%.
        LinkButton("−", { zoom = (zoom / 1.25f).coerceAtLeast(1f) }, enabled = scanImage != null && zoom > 1f)
        Text("${(zoom * 100).toInt()}%", style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey600)
        // Each press multiplies by 1.25, capped at 6: 1 → 1.25 → 1.5625 (shown as 156%,
        // truncated), and the ninth press from 1 hits the 6 cap since 1.25^8 ≈ 5.96.
        LinkButton("+", { zoom = (zoom * 1.25f).coerceAtMost(6f) }, enabled = scanImage != null)
    }

    // Delegated state can't be smart-cast, so local copies are taken before checking for null.
    val img = scanImage
    val err = scanError
    // The error is checked first so a failed download or decode shows the banner instead of an
    // endless spinner.
    when {
        err != null -> Banner(err, Tone.Error)
        img == null -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = FlexColors.Blue500)
        }
        else -> {
            BoxWithConstraints(Modifier.fillMaxWidth().height(560.dp)) {
                ScanViewContent(img, zoom)
            }
        }
    }
}
