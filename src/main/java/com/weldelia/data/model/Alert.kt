/*
 * Pairs a Video with the time of its alert, given both as a raw Long and as a preformatted string,
 * and whether it was viewed.
 */
package com.weldelia.data.model

data class Alert(
    val video: Video,
    val alertTime: Long,
    val alertTimeFormatted: String,
    val viewed: Boolean
)
