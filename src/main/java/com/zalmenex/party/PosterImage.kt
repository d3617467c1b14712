/*
 * Sizes an ImageView's height from its measured width and forces that height exactly: 16:9 when
 * wide is set, otherwise a 2:3 portrait shape.
 */
package com.zalmenex.party

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PosterImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ImageView(context, attrs) {

    var wide: Boolean = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // A zero width gives nothing to scale from, so normal measuring is used.
        if (width <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // A width of 320 gives 180 when wide and 480 otherwise; integer division truncates.
        val height = if (wide) width * 9 / 16 else width * 3 / 2
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }
}
