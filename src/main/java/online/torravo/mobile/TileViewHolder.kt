/*
 * Holds one tile cell, a LinearLayout, for a RecyclerView.
 */
package online.torravo.mobile

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

class TileViewHolder(cell: LinearLayout) : RecyclerView.ViewHolder(cell)
