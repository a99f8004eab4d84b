package com.lorvavo.SuteevAppfree.helper

/**
 * Lower bounds for the page zoom effect; the transformer below repeats these values as literals.
 */
private const val MIN_SCALE = 0.85f
private const val MIN_ALPHA = 0.5f
