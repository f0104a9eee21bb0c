/*
 * Holds the five views of one feed row, looked up once per holder so the adapter can bind them
 * without repeated lookups.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bikinapp.apps.appSTIETenggarong.R

class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {

    val tvTitle: TextView = convertView.findViewById(R.id.tvTitle)
    val tvDescription: TextView = convertView.findViewById(R.id.tvDescription)
    val ivPicture: ImageView = convertView.findViewById(R.id.ivPicture)
    /**
     * This id comes from the app package's R class, while the other four come from the imported R.
     */
    val ivFavoriteMark: ImageView = convertView.findViewById(com.lannoren.appmakerstorenative.R.id.ivFavoriteMark)
    val tvDate: TextView = convertView.findViewById(R.id.tvDate)

}
