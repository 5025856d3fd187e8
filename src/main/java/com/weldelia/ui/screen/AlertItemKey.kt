/*
 * Turns a lazy-list index into an item key by applying key to that alert.
 */
package com.weldelia.ui.screen

import com.weldelia.data.model.Alert

internal class AlertItemKey(
    private val key: (Alert) -> Any?,
    private val items: List<Alert>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
