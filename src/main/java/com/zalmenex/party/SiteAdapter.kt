/*
 * Shows a fixed list of WatchSite entries as RecyclerView rows, filling each row's name and icon
 * on bind and passing the tapped site to the supplied callback.
 */
package com.zalmenex.party

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalmenex.party.databinding.ItemSiteBinding

internal class SiteAdapter(private val sites: List<WatchSite>, private val onClick: (WatchSite) -> Unit) :
    RecyclerView.Adapter<SiteAdapter.Holder>() {
    class Holder(val binding: ItemSiteBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemSiteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount() = sites.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val site = sites[position]
        holder.binding.name.setText(site.name)
        holder.binding.mark.setImageResource(site.icon)
        // The listener is replaced on every bind, so a recycled row reports the site it now shows.
        holder.itemView.setOnClickListener { onClick(site) }
    }
}
