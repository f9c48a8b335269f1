/*
 * Mutable holder for receipt fields, all starting null and set one by one; items and ext hold
 * untyped values.
 */
package com.velvovik.adapters.exchange.rendering.models.openrtb

class MraidReceiptJson {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var domain: String? = null
    @JvmField var bundle: String? = null
    @JvmField var version: String? = null
    @JvmField var items: MutableList<Any?>? = null
    @JvmField var ext: Any? = null
}
