/*
 * Answers path queries with the app's own directories and registers itself on the Pigeon channels
 * when it is built.
 */
package pathprovider

import android.content.Context
import channels.BinaryMessenger
import plugin.channels.PigeonChannelSetup

// path_provider_android's plugin: the app's Context directories.
class PathProviderPlugin(messenger: BinaryMessenger, private val context: Context) : PathProviderApi {
    init {
        PigeonChannelSetup.setupPathProviderChannels(messenger, this)
    }

    override fun getTemporaryPath(): String? = context.cacheDir.path
    override fun getApplicationSupportPath(): String? = context.filesDir.path
    /**
     * Documents go in a private app directory named flutter, not in filesDir.
     */
    override fun getApplicationDocumentsPath(): String? = context.getDir("flutter", Context.MODE_PRIVATE).path
    override fun getApplicationCachePath(): String? = context.cacheDir.path
    /**
     * Returns null when there is no external files directory; the list methods drop null entries,
     * so they can be shorter than the volume count.
     */
    override fun getExternalStoragePath(): String? = context.getExternalFilesDir(null)?.path
    override fun getExternalCachePaths() = context.externalCacheDirs.mapNotNull { it?.path }

    // root is the external files dir itself; the other names are its typed subdirectories.
    override fun getExternalStoragePaths(directory: StorageDirectory) =
        context.getExternalFilesDirs(if (directory == StorageDirectory.root) null else directory.name).mapNotNull { it?.path }
}
