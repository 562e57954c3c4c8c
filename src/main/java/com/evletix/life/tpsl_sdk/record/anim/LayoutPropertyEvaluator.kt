/*
 * Interpolates linearly between two LayoutProperty sizes for a property animator; e.g. widths 100
 * to 200 at fraction 0.25 give 125, and fractional pixels are truncated by toInt.
 */
package com.evletix.life.tpsl_sdk.record.anim

import android.animation.TypeEvaluator

class LayoutPropertyEvaluator : TypeEvaluator<LayoutProperty> {
    override fun evaluate(fraction: Float, startValue: LayoutProperty, endValue: LayoutProperty): LayoutProperty {

        var startWidth = startValue.width
        var startHeight = startValue.height

        var endWidth = endValue.width
        var endHeight = endValue.height

        var targetWidth = startWidth + (endWidth - startWidth) * fraction;
        var targetHeight = startHeight + (endHeight - startHeight) * fraction;

        return LayoutProperty(targetWidth.toInt(), targetHeight.toInt())
    }
}
