/*
 * Binds a fixed list of Movie items into poster cards for a RecyclerView rail. Each holder is
 * inflated once, can be given a fixed pixel width, and is told whether to use the wide shape.
 * Binding then fills the title, a series-or-movie badge, a caption line and the image, and sends
 * taps to the onClick callback.
 */
package com.zalmenex.party

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalmenex.party.databinding.ItemPosterBinding

class PosterAdapter(
    private val movies: List<Movie>,
    private val widthDp: Int,
    private val wide: Boolean = false,
    private val caption: ((Movie) -> String?)? = null,
    private val onClick: (Movie) -> Unit,
) : RecyclerView.Adapter<PosterAdapter.Holder>() {

    class Holder(val binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        /**
         * PosterImage reads this flag when it measures, to pick a 16:9 or 2:3 shape.
         */
        binding.poster.wide = wide
        // A positive width gives every card in the rail a fixed width in dp.
        if (widthDp > 0) {
            // Converts dp to pixels: 120 dp at density 2.0 gives 240 px, and toInt drops any
            // fraction.
            val px = (widthDp * parent.resources.displayMetrics.density).toInt()
            binding.root.layoutParams = RecyclerView.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return Holder(binding)
    }

    override fun getItemCount() = movies.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val movie = movies[position]
        val binding = holder.binding
        binding.title.text = movie.title
        // Only ids starting with "series-" are labelled as series.
        binding.badge.text = if (movie.id.startsWith("series-")) "SERIES" else "MOVIE"
        // A non-null caption wins. Otherwise year and rating are joined, so 2019 and 7.46 give
        // "2019 · ★ 7.5". A zero or negative value is dropped, and if both are dropped the text is
        // empty.
        binding.meta.text = caption?.invoke(movie) ?: listOfNotNull(
            movie.year.takeIf { it > 0 }?.toString(),
            movie.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
        ).joinToString(" · ")
        // Wide tiles show the backdrop; fall back to the poster when it is blank.
        binding.poster.loadRemote(if (wide) movie.backdrop.takeIf { it.isNotBlank() } ?: movie.poster else movie.poster)
        binding.root.setOnClickListener { onClick(movie) }
    }
}
