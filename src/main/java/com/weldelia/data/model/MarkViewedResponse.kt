/*
 * Result of marking a video viewed: a success flag and an optional message.
 */
package com.weldelia.data.model

data class MarkViewedResponse(
    val success: Boolean,
    val message: String? = null
)
