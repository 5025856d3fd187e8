/*
 * Login result: a success flag and an optional message that defaults to null.
 */
package com.weldelia.data.model

data class LoginResponse(
    val success: Boolean,
    val message: String? = null
)
