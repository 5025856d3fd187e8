/*
 * Turns a lazy-list index into a content type by applying contentType to that alert.
 */
package com.weldelia.ui.screen

import com.weldelia.data.model.Alert

internal class AlertItemContentType(
    private val contentType: (Alert) -> Any?,
    private val items: List<Alert>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
