/*
 * Wraps one adapter's callback-free initialize call as a Runnable that can be posted to a handler.
 */
package com.velvovik.mediation

// Kind 2 retries the adapter's initialization; its initListener is kept.
class AdapterTask(@JvmField val kind: Int, @JvmField val adapter: MediationAdapter) : Runnable {
    override fun run() {
        adapter.initialize()
    }
}
