/*
 * Supplies the main screen pager's two pages and creates a new fragment for each requested
 * position; only the page on screen is resumed.
 */
package com.lorvavo.SuteevAppfree.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.lorvavo.SuteevAppfree.OtherActivity
import com.lorvavo.SuteevAppfree.fragment.MainMenuFragment

class MainTabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 2

    // Tab 0 is the main menu, tab 1 the other apps.
    override fun getItem(position: Int): Fragment = if (position == 0) MainMenuFragment() else OtherActivity()
}
