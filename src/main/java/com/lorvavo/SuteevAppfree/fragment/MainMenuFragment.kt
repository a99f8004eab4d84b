/*
 * Builds the main menu page. Its two buttons each start ActivityPlay with a section name in the
 * "razd" extra.
 */
package com.lorvavo.SuteevAppfree.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lorvavo.SuteevAppfree.ActivityPlay
import com.lorvavo.SuteevAppfree.R

class MainMenuFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.main_menu, container, false)
        // "audio" shows all tales; ActivityPlay takes any other section as the favourites.
        view.findViewById<View>(R.id.buttonAudio).setOnClickListener { open("audio") }
        view.findViewById<View>(R.id.buttonFavs).setOnClickListener { open("favs") }
        return view
    }

    private fun open(razd: String) {
        // The tests open ActivityPlay with this same "razd" key when they start it directly.
        startActivity(Intent(context, ActivityPlay::class.java).putExtra("razd", razd))
    }
}
