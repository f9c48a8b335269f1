package variables

abstract class Variable(val name: String)
