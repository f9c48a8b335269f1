/*
 * A marker data spec and a variant that carries named byte-array parameters.
 */
package mediacache

interface DataSpec

class DataSpecWithParams(@JvmField val params: Map<String, ByteArray>) : DataSpec
