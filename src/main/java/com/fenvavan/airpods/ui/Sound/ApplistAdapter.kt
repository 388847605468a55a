package com.fenvavan.airpods.ui.Sound

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.fenvavan.airpods.R

/**
 * Rows of app icon and name. The item id is the position, which AppListActivity uses as the index
 * into the same list.
 */
class ApplistAdapter(val mAppList: MutableList<AppData>) : BaseAdapter() {
    override fun getCount(): Int = mAppList.size

    override fun getItem(position: Int): Any = mAppList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.list_row, parent, false)
        view.findViewById<ImageView>(R.id.rowIcon).setImageDrawable(mAppList[position].appIcon)
        view.findViewById<TextView>(R.id.rowText).text = mAppList[position].name
        return view
    }
}
