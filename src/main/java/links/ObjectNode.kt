package links

// A pair, or a list cell whose second is the next node.
class ObjectNode(@JvmField var flag: Boolean, @JvmField var first: Any?, @JvmField var second: Any?)
