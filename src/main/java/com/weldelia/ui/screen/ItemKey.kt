/*
 * Adapts a per-alert key lambda to an index lookup; indexes outside items throw.
 */
package com.weldelia.ui.screen

import com.weldelia.data.model.Alert

// 将列表下标映射为该位置条目的 key
class ItemKey(
    private val key: (Alert) -> Any,
    private val items: List<Alert>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
