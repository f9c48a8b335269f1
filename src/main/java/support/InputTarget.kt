/*
 * Plain holders for a text-input target, given by type and id, and for an insets callback's
 * settings.
 */
package support

// type: 1 no target, 2 framework client, 3 virtual-display platform view, 4 physical-display platform view.
class InputTarget(@JvmField val type: Int, @JvmField val id: Int)

class InsetsCallback(@JvmField val behavior: Any?, @JvmField val applyGestureInset: Boolean)
