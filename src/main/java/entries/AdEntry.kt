/*
 * Declares AdEntry as an empty class with no members or state.
 */
package entries

class AdEntry
