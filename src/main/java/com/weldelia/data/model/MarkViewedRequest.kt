/*
 * Request body naming the video to mark as viewed.
 */
package com.weldelia.data.model

import com.google.gson.annotations.SerializedName

/**
 * The Gson annotation sends the property under the JSON key "video_name", not "videoName".
 */
data class MarkViewedRequest(
    @SerializedName("video_name")
    val videoName: String
)
