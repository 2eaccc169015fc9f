package com.telvovel.ezcrt

import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint

/** Host part: Robolectric's legacy graphics measure no font, so Paint gets font metrics from its text size. */
@Implements(Paint::class)
class PaintMetricsShadow : ShadowPaint() {
    @Implementation
    protected fun getFontMetrics(m: Paint.FontMetrics?): Float {
        val size = textSize
        m?.apply { top = -size; ascent = -0.8f * size; descent = 0.2f * size; bottom = 0.25f * size; leading = 0f }
        return size
    }
}
