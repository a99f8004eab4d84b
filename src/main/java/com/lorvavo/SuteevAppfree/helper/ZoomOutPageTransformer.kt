/*
 * Animates ViewPager pages during a swipe. The centred page stays full size and opaque, its
 * neighbours shrink and fade, and pages more than one page away become invisible.
 */
package com.lorvavo.SuteevAppfree.helper

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.max

/**
 * Lower bounds for the page zoom effect.
 */
private const val MIN_SCALE = 0.85f
private const val MIN_ALPHA = 0.5f

class ZoomOutPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height
        when {
            position < -1 -> {
                // [-Infinity,-1)
                view.alpha = 0f
            }
            position <= 1 -> {
                // Minimum scale 0.85, minimum alpha 0.5
                val scaleFactor = max(MIN_SCALE, 1 - Math.abs(position))
                val vertMargin = pageHeight * (1 - scaleFactor) / 2
                val horzMargin = pageWidth * (1 - scaleFactor) / 2
                // Pulls the shrunken page back toward the centre, rightward for pages on the left
                // and leftward for pages on the right.
                view.translationX = if (position < 0) {
                    (horzMargin - vertMargin / 2)
                } else {
                    (-horzMargin + vertMargin / 2)
                }
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
                // Maps scale 0.85..1 onto alpha 0.5..1, for example scale 0.9 gives 0.5 +
                // (0.05/0.15)*0.5 ≈ 0.67.
                view.alpha = (MIN_ALPHA + (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA)))
            }
            else -> {
                view.alpha = 0f
            }
        }
    }
}
