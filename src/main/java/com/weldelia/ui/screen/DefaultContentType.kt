/*
 * Supplies one shared function object whose every call yields null, whatever the item.
 */
package com.weldelia.ui.screen

// 默认内容类型：任何条目都返回 null
object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
