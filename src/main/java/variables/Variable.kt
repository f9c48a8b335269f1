/*
 * Names a variable, and the name is its only state.
 */
package variables

class Variable(val name: String)
