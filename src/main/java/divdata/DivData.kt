/*
 * Declares DivData as an empty class with no members.
 */
package divdata

class DivData
