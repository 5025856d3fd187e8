/*
 * Draws one alert as a rounded, clickable card whose look is driven entirely by alert.viewed.
 * Unviewed alerts get a tinted background, a border, a bell icon, primary-coloured bold text and a
 * small button, and viewed alerts fall back to plain surface colours. Tapping the card calls
 * onClick, while the inner button calls onMarkViewed. The button only goes away once the caller
 * supplies an alert whose viewed flag has changed. The lower row pairs the video thumbnail with
 * the name, type, size and upload time.
 */
package com.weldelia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.weldelia.data.model.Alert
import com.weldelia.ui.theme.BorderColor
import com.weldelia.ui.theme.Primary
import com.weldelia.ui.theme.SurfaceLight
import com.weldelia.ui.theme.SurfaceMedium
import com.weldelia.ui.theme.TextColor

@Composable
fun AlertCard(
    alert: Alert,
    onClick: () -> Unit,
    onMarkViewed: () -> Unit,
    modifier: Modifier = Modifier
) {
    // For an unviewed alert this gives an 8% primary tint with a 1.5dp border at 60% alpha. A
    // viewed alert gets a 0dp border, so its border colour never shows.
    val cardBg = if (!alert.viewed) Primary.copy(alpha = 0.08f) else SurfaceLight
    val cardBorderColor = if (!alert.viewed) Primary.copy(alpha = 0.6f) else SurfaceLight
    val cardBorderWidth = if (!alert.viewed) 1.5.dp else 0.dp

    // Clip comes before background so the fill follows the 12dp corners. Clickable comes before
    // padding so the whole card, padding included, takes taps and the ripple stays inside the
    // rounded shape. Padding comes last and insets only the content by 16dp.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(cardBg)
            .border(
                width = cardBorderWidth,
                color = cardBorderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable { onClick() }
            .padding(16.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // 顶部标题区
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (!alert.viewed) Primary.copy(alpha = 0.2f) else SurfaceMedium)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon and its spacer appear only when unviewed, so the time text starts 24dp
                // further right (18dp icon plus 6dp gap) than on a viewed card.
                if (!alert.viewed) {
                    Icon(
                        imageVector = Icons.Default.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Primary
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text(
                    text = alert.alertTimeFormatted,
                    fontSize = 14.sp,
                    fontWeight = if (!alert.viewed) FontWeight.Bold else FontWeight.Normal,
                    color = if (!alert.viewed) Primary else TextColor
                )
                // This weighted spacer takes all leftover width in the header, which pushes the
                // mark-as-handled button to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                // 小型标记区
                if (!alert.viewed) {
                    // The button has its own clickable, so a tap on it calls onMarkViewed instead
                    // of the card's onClick. Whether it disappears afterwards depends on the
                    // caller passing in an updated alert.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Primary)
                            .clickable { onMarkViewed() }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = "标记为已处理",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color.White
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // 视频缩略图和信息区
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The thumbnail is fixed at 120x80dp and cropped to fill that size. Its 1dp border
                // is drawn only for unviewed alerts, and the width and colour conditions agree on
                // that.
                AsyncImage(
                    model = alert.video.thumbnail,
                    contentDescription = "视频缩略图",
                    modifier = Modifier
                        .size(width = 120.dp, height = 80.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(
                            width = if (alert.viewed) 0.dp else 1.dp,
                            color = if (!alert.viewed) BorderColor else Color.Transparent,
                            shape = RoundedCornerShape(8.dp)
                        ),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Weight 1f gives this column whatever width remains after the 120dp image and
                // 12dp gap. That lets the one-line name ellipsize instead of overflowing the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = alert.video.name,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (!alert.viewed) Primary else TextColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The type is uppercased for display, so a type of "mp4" shows as "MP4". Size
                    // and upload time are shown through plain string concatenation.
                    Text(
                        text = "类型: " + alert.video.type.uppercase(),
                        fontSize = 12.sp,
                        color = TextColor.copy(alpha = 0.7f)
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "大小: " + alert.video.size,
                        fontSize = 12.sp,
                        color = TextColor.copy(alpha = 0.7f)
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "上传时间: " + alert.video.putTime,
                        fontSize = 12.sp,
                        color = TextColor.copy(alpha = 0.7f)
                    )
                }
            }
        }
    }
}
