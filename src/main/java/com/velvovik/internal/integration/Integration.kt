/*
 * Logs each integration event's name at info level.
 */
package com.velvovik.internal.integration

import android.util.Log

class IntegrationEvent(@JvmField val name: String)

class IntegrationController {
    fun handle(event: IntegrationEvent) {
        Log.println(Log.INFO, "CAS.AI", "Integration event: " + event.name)
    }
}
