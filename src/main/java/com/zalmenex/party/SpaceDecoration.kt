package com.zalmenex.party

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps of [space] px between cards. A grid splits each column gap across its neighbours so every
 * cell keeps the same width, and puts the gap under each row; a rail (grid = false) puts it before
 * every card but the first.
 */
class SpaceDecoration(private val space: Int, private val grid: Boolean = true) : RecyclerView.ItemDecoration() {
  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    val position = parent.getChildAdapterPosition(view)
    if (position == RecyclerView.NO_POSITION) return
    if (!grid) {
      if (position > 0) outRect.left = space
      return
    }
    val spans = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
    val column = position % spans
    // With 2 columns: column 0 gets right = space / 2, column 1 gets left = space / 2.
    outRect.left = column * space / spans
    outRect.right = space - (column + 1) * space / spans
    outRect.bottom = space
  }
}
