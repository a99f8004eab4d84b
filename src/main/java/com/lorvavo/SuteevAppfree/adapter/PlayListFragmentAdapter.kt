package com.lorvavo.SuteevAppfree.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.lorvavo.SuteevAppfree.fragment.PlayPageFragment

/**
 * One page per tale: items holds the texts and titles the titles, in the same order.
 */
class PlayListFragmentAdapter(fm: FragmentManager, activity: Activity, private val items: List<String>,
                              private val titles: List<String>, razdel: String)
    : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The count comes from items; titles must be at least as long, or getItem throws on the
     * missing index.
     */
    override fun getCount(): Int = items.size

    /**
     * Each page is rebuilt from its arguments whenever the pager creates it again.
     */
    override fun getItem(position: Int): Fragment = PlayPageFragment.newInstance(titles[position], items[position])
}
