/*
 * Fragment that shows a grid of other apps through ExitAdapter, each entry built from a package
 * id, a title and an image. When the fragment is destroyed other than by a configuration change,
 * it starts ExitActivity.
 */
package com.lorvavo.SuteevAppfree

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lorvavo.SuteevAppfree.adapter.ExitAdapter
import com.lorvavo.SuteevAppfree.fragment.MainMenuItem

import java.util.ArrayList

class OtherActivity : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view= inflater.inflate(R.layout.other, container, false)
        // Stays null when the fragment has no context, and the grid then gets a null adapter.
        var adapter : ExitAdapter ?= null
        val list = ArrayList<MainMenuItem>()
        // Each entry gives the package id, the display title and the drawable shown for it.
        list.add(MainMenuItem("com.lorvavo.riddles", "Загадки для детей", R.drawable.exitriddles))
        list.add(MainMenuItem("com.lorvavo.cardsappfree", "Карточки для детей", R.drawable.exitcards))
        list.add(MainMenuItem("com.lorvavo.FebAppFree", "Стихи о праздниках детям", R.drawable.exitprazd))
        list.add(MainMenuItem("com.lorvavo.MarshakAppfree", "Стихи С.Маршак", R.drawable.exitarshak))
        list.add(MainMenuItem("com.lorvavo.bartoappfree", "Стихи Барто", R.drawable.bartoexit))
        list.add(MainMenuItem("com.lorvavo.UspenskiiAppfree", "Сборник стихов", R.drawable.sbornik2))
        context?.let { adapter = ExitAdapter(it, list) }
        val gridView=  view.findViewById<GridView>(R.id.gridview)
        gridView.adapter = adapter

        return view

    }
    override fun onDestroy() {

        // context is null once the fragment is detached, and the !! then throws here.
        // A configuration change (rotation) is no leaving, so ExitActivity is not opened then.
        if (!requireActivity().isChangingConfigurations) {
            // The activity's context starts ExitActivity, with no options bundle.
            val intent = Intent(context!!, ExitActivity::class.java)
            ContextCompat.startActivity(context!!, intent, null)
        }
        super.onDestroy()
    }
}
