/*
 * Feeds the other-apps grid with one view per MainMenuItem. Each row index maps straight to the
 * list entry. The entry's tile and title fill a recycled or newly inflated exit_item view, and a
 * tap on that view opens the app's store page by package name.
 */
package com.lorvavo.SuteevAppfree.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorvavo.SuteevAppfree.R
import com.lorvavo.SuteevAppfree.fragment.MainMenuItem

class ExitAdapter(private val context: Context, private val list: List<MainMenuItem>) : BaseAdapter() {

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Any = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.exit_item, parent, false)
        val item = list[position]
        view.findViewById<ImageView>(R.id.exitImage).setImageResource(item.image)
        view.findViewById<TextView>(R.id.exitTitle).text = item.title
        // A tap opens the app's page in the store.
        view.setOnClickListener {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.packageName)))
        }
        return view
    }
}
