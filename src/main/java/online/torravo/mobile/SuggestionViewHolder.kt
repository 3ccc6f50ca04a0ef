/*
 * Holds one suggestion row, a FrameLayout, for a RecyclerView.
 */
package online.torravo.mobile

import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

class SuggestionViewHolder(row: FrameLayout) : RecyclerView.ViewHolder(row)
