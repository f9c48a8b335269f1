/*
 * Shows the calendar's headline as a text view through ViewAd, made fresh for each show.
 */
package com.velvovik.internal.lastpagead

import android.os.Bundle
import android.widget.TextView
import com.velvovik.adapters.exchange.rendering.sdk.calendar.CalendarState
import com.velvovik.internal.integration.ViewAd
import com.velvovik.internal.mediation.UnitSettings

class LastPageAd(calendar: CalendarState, settings: UnitSettings, request: Bundle) :
    ViewAd({ TextView(it).apply { text = calendar.headline } })
