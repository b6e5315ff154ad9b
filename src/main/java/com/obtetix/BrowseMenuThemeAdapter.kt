/*
 * Binds a list of themes into rows, each showing the theme's name and a circle-cropped photo, and
 * reports row taps by position to menuOptionsListener. The listener is a plain field that the
 * owner sets after construction, and taps made while it is null are dropped.
 */
package com.obtetix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obtetix.model.BrowseThemesMenu
import com.obtetix.util.CustomFontTextView

class BrowseMenuThemeAdapter(val themes: List<BrowseThemesMenu>): RecyclerView.Adapter<BrowseMenuThemeAdapter.ViewHolder>() {

    /**
     * Receives the adapter position of a tapped row, which the owner uses to index its own copy of
     * the list.
     */
    var menuOptionsListener: BrowseMenuOptionsListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.browse_themes_row, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return themes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindTheme(themes[position])
    }

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        private val themeTextView = view.findViewById<CustomFontTextView>(R.id.textView_theme_name)
        private val themeImageView = view.findViewById<ImageView>(R.id.imageView_theme_image)

        /**
         * with(view) makes the row itself the receiver, so the click listener below covers the
         * whole row.
         */
        fun bindTheme(theme: BrowseThemesMenu) = with(view) {
            themeTextView.text = theme.name
            Glide.with(view)
                .load(theme.photoURL)
                .circleCrop()
                .into(themeImageView)

            setOnClickListener {
                // The position is read when the row is tapped, not when it is bound, so it
                // reflects where the row is at tap time.
                menuOptionsListener?.onMenuOptionClick(this@ViewHolder.adapterPosition)
            }
        }
    }

}
