/*
 * Wraps one read-only view model of any type, which may be null.
 */
package holders

class ViewModelHolder(val viewModel: Any?)
