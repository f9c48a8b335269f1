// Stand-in for the InMobi SDK's public AdMetaInfo and InMobiBanner.
package com.inmobi.ads

import com.inmobi.media.rec

class AdMetaInfo
class InMobiBanner { companion object { @JvmStatic fun a(b: InMobiBanner, e: Any?) = rec(b, e) } }
