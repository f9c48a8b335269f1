/*
 * Holds one mutable appSetId string, null until something assigns it.
 */
package com.velvovik.internal.services

class AppSetIdHolder {
    var appSetId: String? = null
}
