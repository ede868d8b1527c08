/*
 * Shows skin cards in a RecyclerView, backed by a private list that grows through addItems and
 * empties through clear. Binding the last position calls the subclass's uploadItems hook, and taps
 * on a card or its favorite toggle pass that card's Skin to the two callbacks given at
 * construction.
 */
package com.brilavel.noobs

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView

abstract class SkinAdapter(private val downloadClick: (Skin) -> Unit, private val favClick: (Skin) -> Unit) : RecyclerView.Adapter<SkinAdapter.SkinViewHolder>() {

    private var items : MutableList<Skin> = mutableListOf()
    private var inFavBitmap: Bitmap? = null
    private var notInFavBitmap: Bitmap? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkinViewHolder = SkinViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.cardview_skin, parent, false))

    override fun getItemCount(): Int = items.count()

    override fun onBindViewHolder(holder: SkinViewHolder, position: Int) {
        // Ask for more items once the last one is shown
        if (position == items.size - 1) uploadItems()
        holder.bind(position)
    }

    fun addItems(newItems: List<Skin>){
        // With 10 items and 5 new ones, positions 10 to 14 are reported as inserted.
        val start = itemCount
        items.addAll(newItems)
        notifyItemRangeInserted(start, newItems.size)
    }
    
    fun loadImages(inFavDrawable:Drawable, notInFavDrawable:Drawable) {
        inFavBitmap = inFavDrawable.toBitmap()
        notInFavBitmap = notInFavDrawable.toBitmap()
    }

    fun clear(){
        // Clears the list in place and redraws all rows.
        items.removeAll(items)
        notifyDataSetChanged()
    }

    abstract fun uploadItems()

    inner class SkinViewHolder(private val card: View) : RecyclerView.ViewHolder(card) {

        fun bind(position: Int) {
            // Captured here so the listeners below report the skin bound now, even after the
            // holder is reused.
            val item = items[position]

                card.findViewById<ImageView>(R.id.front)
                    .setImageBitmap(item.frontPreview)
                card.findViewById<ImageView>(R.id.back)
                    .setImageBitmap(item.backPreview)
                // Reset on each bind so a recycled card drops the previous skin's toggle state.
                card.findViewById<ToggleButton>(R.id.ic_fav).isChecked = item.inFav
                card.findViewById<TextView>(R.id.skin_name_tv).text = item.name
                card.setOnClickListener{
                downloadClick(item)
            }
                card.findViewById<ToggleButton>(R.id.ic_fav).setOnClickListener{favClick(item)}
        }
    }
}
