/*
 * Declares AdHolder as an empty class with no members or state.
 */
package holders

class AdHolder
