/*
 * Fills a RecyclerView of poster cards from a list of Row values that callers replace in full
 * through submit. Each bind branches on the row kind to set the title, badge, meta line and
 * poster, and attaches the tap callback for that kind.
 */
package com.zalmenex.party

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalmenex.party.databinding.ItemPosterBinding

// Poster-card adapter whose rows mix local library movies with remote TMDb
// hits, so each row carries which kind it is; taps are split the same way.
internal class BrowseCards(
    private val onMovie: (Movie) -> Unit,
    private val onHit: (TmdbHit) -> Unit,
) : RecyclerView.Adapter<BrowseCards.Holder>() {

    sealed class Row {
        data class Local(val movie: Movie) : Row()
        data class Remote(val hit: TmdbHit) : Row()
    }

    private val rows = mutableListOf<Row>()

    /**
     * The caller's rows are copied into this adapter's own list, so later changes to next do not
     * show until submit is called again; every visible card is then redrawn, with no per-item
     * diffing.
     */
    fun submit(next: List<Row>) {
        rows.clear()
        rows.addAll(next)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Layout params are set here so each card fills the width its cell is given and takes only
        // the height its content needs.
        binding.root.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT,
        )
        return Holder(binding)
    }

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val row = rows[position]) {
            is Row.Local -> {
                val m = row.movie
                holder.binding.title.text = m.title
                holder.binding.badge.text = "MOVIE"
                // A year or rating of zero or below counts as unknown and is dropped. For example,
                // 2019 and 7.84 give "2019 · ★ 7.8", a zero rating gives "2019", and both missing
                // give empty text. The decimal separator follows the default locale.
                val year = m.year.takeIf { it > 0 }?.toString()
                val rating = m.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) }
                holder.binding.meta.text = listOfNotNull(year, rating).joinToString(" · ")
                holder.binding.poster.loadRemote(m.poster)
                // The listener is replaced on every bind, so a recycled holder never fires the
                // callback of a row it showed earlier.
                holder.itemView.setOnClickListener { onMovie(m) }
            }
            is Row.Remote -> {
                val h = row.hit
                holder.binding.title.text = h.title
                // Any mediaType other than "tv" is shown with the movie badge.
                holder.binding.badge.text = if (h.mediaType == "tv") "SERIES" else "MOVIE"
                val year = h.year.takeIf { it > 0 }?.toString()
                val rating = h.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) }
                holder.binding.meta.text = listOfNotNull(year, rating).joinToString(" · ")
                holder.binding.poster.loadRemote(h.poster)
                holder.itemView.setOnClickListener { onHit(h) }
            }
        }
    }

    class Holder(val binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root)
}
