/*
 * Result of toggling alerts: a success flag and an optional message.
 */
package com.weldelia.data.model

data class ToggleAlertResponse(
    val success: Boolean,
    val message: String? = null
)
