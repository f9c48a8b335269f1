/*
 * Holds the video output surface, its texture, and the player listeners; the copy-on-write list
 * lets listeners change while it is iterated.
 */
package surface

import android.graphics.SurfaceTexture
import android.view.Surface
import player.PlayerWrapper
import java.util.concurrent.CopyOnWriteArrayList

class SurfaceRenderer {
    @JvmField var surfaceTexture: SurfaceTexture? = null
    @JvmField var surface: Surface? = null
    @JvmField val listeners = CopyOnWriteArrayList<PlayerWrapper>()
}
