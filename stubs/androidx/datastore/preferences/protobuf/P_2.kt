// Stand-in for the string-builder helper P_2 shipped in AndroidX DataStore's protobuf copy.
package androidx.datastore.preferences.protobuf

object P_2 {
    @JvmStatic fun o(a: String, b: Int, c: String, d: Int, e: String): StringBuilder =
        StringBuilder(a).append(b).append(c).append(d).append(e)
}
