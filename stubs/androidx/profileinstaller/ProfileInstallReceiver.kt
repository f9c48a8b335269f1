// Stand-in for AndroidX ProfileInstaller's ProfileInstallReceiver (records the result code).
package androidx.profileinstaller

class ProfileInstallReceiver {
    /**
     * Only stores the code in a field, unlike AndroidX's receiver, which is a BroadcastReceiver.
     */
    @JvmField var resultCode = 0

    fun setResultCode(code: Int) {
        resultCode = code
    }
}
