/*
 * Request body carrying a single flag that turns alerts on or off.
 */
package com.weldelia.data.model

data class ToggleAlertRequest(
    val enabled: Boolean
)
