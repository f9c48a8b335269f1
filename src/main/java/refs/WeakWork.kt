/*
 * Holds work through a weak reference, so keeping the holder does not keep the Runnable alive.
 */
package refs

import java.lang.ref.WeakReference

class WeakWork(ref: WeakReference<Runnable>) {
    @JvmField
    var workRef: WeakReference<*>? = ref
}
