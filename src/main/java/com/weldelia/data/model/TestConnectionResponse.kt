/*
 * Result of a connection test: a success flag and an optional message, null unless given.
 */
package com.weldelia.data.model

data class TestConnectionResponse(
    val success: Boolean,
    val message: String? = null
)
