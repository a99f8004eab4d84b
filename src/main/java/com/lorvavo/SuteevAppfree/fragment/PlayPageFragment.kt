/*
 * Shows one tale's title and text from its arguments, and a star button that adds or removes that
 * tale in the saved favourites. newInstance puts the values into the arguments so that a
 * re-created fragment still has them.
 */
package com.lorvavo.SuteevAppfree.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorvavo.SuteevAppfree.R

class PlayPageFragment : Fragment() {

    companion object {
        fun newInstance(title: String, text: String) = PlayPageFragment().apply {
            arguments = Bundle().apply {
                putString("title", title)
                putString("text", text)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.play_page, container, false)
        val title = requireArguments().getString("title")
        view.findViewById<TextView>(R.id.titleSong).text = title
        view.findViewById<TextView>(R.id.textSong).text = requireArguments().getString("text")

        // Favourites are stored as indices into the full items array, joined by ";", the form
        // ActivityPlay reads.
        val index = resources.getStringArray(R.array.items).indexOf(title).toString()
        val pref = requireContext().getSharedPreferences(getString(R.string.suteevpref), Context.MODE_PRIVATE)
        val fav = view.findViewById<ImageView>(R.id.buttonFav)
        // The list is read again on every tap, so changes made from other pages are not lost;
        // empty parts are dropped.
        fun favs() = pref.getString("favs", "")!!.split(";").filter { it != "" }.toMutableList()
        fun show(favs: List<String>) = fav.setImageResource(if (index in favs) R.drawable.fav_on else R.drawable.fav_off)
        show(favs())
        fav.setOnClickListener {
            val favs = favs()
            // remove returns false when the index was absent, so one tap toggles. For example,
            // "0;2" with index 2 becomes "0", and the next tap makes it "0;2" again.
            if (!favs.remove(index)) favs.add(index)
            pref.edit().putString("favs", favs.joinToString(";")).apply()
            show(favs)
        }
        return view
    }
}
