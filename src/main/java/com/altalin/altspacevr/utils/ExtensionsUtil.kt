/*
 * Adds view helpers: inflate uses this group as the parent for layout params but attaches only
 * when asked, and loadUrl hands image loading to Picasso.
 */
package com.altalin.altspacevr.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false) : View = LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

fun ImageView.loadUrl(url: String) {
    Picasso.with(context).load(url).into(this)
}
