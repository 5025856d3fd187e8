/*
 * Names the two home screen tabs the navigation bar switches between.
 */
package com.weldelia.ui.screen

enum class HomeTab {
    ALERTS,
    VIDEOS
}
