/*
 * A stateless singleton, so one instance can serve every list, and all items share the null type.
 */
package com.weldelia.ui.screen

/**
 * 警报列表项的默认 contentType，始终为 null。
 */
internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
