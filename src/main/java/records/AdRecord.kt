/*
 * Declares an empty marker type with no state or members.
 */
package records

class AdRecord
