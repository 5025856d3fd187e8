/*
 * Describes one video. Size and putTime are strings, timestamp is a Long, and Alert embeds a
 * Video.
 */
package com.weldelia.data.model

data class Video(
    val name: String,
    val url: String,
    val size: String,
    val type: String,
    val putTime: String,
    val timestamp: Long,
    val thumbnail: String
)
