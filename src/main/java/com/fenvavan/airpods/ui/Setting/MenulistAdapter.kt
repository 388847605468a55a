package com.fenvavan.airpods.ui.Setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.fenvavan.airpods.R

/**
 * Rows of a drawable and a string. The item id is the position, which SoundFragment uses as the
 * clickMenu case.
 */
class MenulistAdapter(val menulist: MutableList<MenuData>) : BaseAdapter() {
    override fun getCount(): Int = menulist.size

    override fun getItem(position: Int): Any = menulist[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.list_row, parent, false)
        view.findViewById<ImageView>(R.id.rowIcon).setImageResource(menulist[position].iconId)
        view.findViewById<TextView>(R.id.rowText).setText(menulist[position].textId)
        return view
    }
}
