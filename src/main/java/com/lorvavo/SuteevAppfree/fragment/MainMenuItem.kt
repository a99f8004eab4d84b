package com.lorvavo.SuteevAppfree.fragment

/**
 * An app of the "other apps" grid: its package, its title and its tile.
 */
data class MainMenuItem(val packageName: String, val title: String, val image: Int)
