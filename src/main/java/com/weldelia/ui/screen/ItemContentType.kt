/*
 * Adapts a per-alert content-type lambda to an index-based lookup over a fixed alert list.
 */
package com.weldelia.ui.screen

import com.weldelia.data.model.Alert

// 将列表下标映射为该位置条目的内容类型
class ItemContentType(
    private val contentType: (Alert) -> Any?,
    private val items: List<Alert>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
