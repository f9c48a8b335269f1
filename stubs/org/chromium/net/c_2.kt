// Stand-in for Cronet's UploadDataProviders file-channel provider (c_2).
package org.chromium.net

import java.io.IOException
import java.nio.channels.FileChannel

interface c_2 {
    @Throws(IOException::class)
    fun c(): FileChannel
}
