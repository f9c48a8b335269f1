// Stand-in for the Google Mobile Ads SDK's NativeAd.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

class NativeAd(
    val responseInfo: ResponseInfo?, val headline: String? = null, val body: String? = null, val callToAction: String? = null,
    val icon: Image? = null, val starRating: Double? = null, val advertiser: String? = null, val store: String? = null,
    val price: String? = null, val mediaContent: MediaContent? = null, val images: List<Image> = emptyList()
) {
    @JvmField var onPaidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(l: OnPaidEventListener?) { onPaidEventListener = l }

    /**
     * Has no scale, unlike the SDK's NativeAd.Image.
     */
    class Image(val drawable: Drawable?, val uri: Uri?)
}
