/*
 * Renders one row per DownloadGroup by summarising the group's jobs. Each row shows a status line,
 * a progress bar set to the average of the jobs' progress, a play button that appears only when a
 * finished job has a local video, and a toggle whose label follows the job states. All three
 * buttons pass the whole group to the matching constructor callback. The groups list is kept as
 * given, and nothing here replaces it.
 */
package com.zalmenex.party

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalmenex.party.databinding.ItemDownloadBinding

internal class DownloadAdapter(
    private val groups: List<DownloadGroup>,
    private val onPlay: (DownloadGroup) -> Unit,
    private val onToggle: (DownloadGroup) -> Unit,
    private val onDelete: (DownloadGroup) -> Unit,
) : RecyclerView.Adapter<DownloadAdapter.Holder>() {

    class Holder(val binding: ItemDownloadBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemDownloadBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = groups.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val group = groups[position]
        val items = group.jobs
        // A group needs at least one job, because first() throws on an empty list. A group counts
        // as a series when it has several jobs or when its single job carries a non-blank groupId.
        val isSeries = items.size > 1 || items.first().groupId.isNotBlank()
        val completed = items.count { it.status == "done" }
        // A "done" job counts as playable only when LibraryFiles.video also returns a file for it.
        // Without that file, a single title shows "Finishing the file…".
        val playable = items.any { it.status == "done" && LibraryFiles.video(holder.itemView.context, it.movieId) != null }
        // Progress is averaged over the jobs, scaled to a percentage and truncated. For example,
        // 1.0, 0.5 and 0.2 average to 0.567, which gives 56.
        val overall = (items.map { it.progress }.average() * 100).toInt()

        holder.binding.title.text = group.title
        holder.binding.status.text = if (isSeries) {
            if (completed == items.size) "${items.size} episodes ready"
            else "$completed of ${items.size} episodes · $overall%"
        } else {
            items.first().run {
                when (status) {
                    "downloading" -> "Downloading · ${(progress * 100).toInt()}%"
                    "paused" -> "Paused · ${(progress * 100).toInt()}%"
                    "failed" -> error ?: "Failed"
                    "done" -> if (playable) "Completed" else "Finishing the file…"
                    else -> status.replaceFirstChar { ch -> ch.uppercase() }
                }
            }
        }
        holder.binding.bar.progress = overall
        holder.binding.play.visibility = if (playable) View.VISIBLE else View.GONE
        holder.binding.play.setOnClickListener { onPlay(group) }

        val active = items.any { it.status == "downloading" }
        val complete = items.all { it.status == "done" }
        holder.binding.toggle.visibility = if (complete) View.GONE else View.VISIBLE
        // Any downloading job gives "Pause". Otherwise a single title with a failed job gives
        // "Retry", while a series with failed jobs falls through to "Resume". The toggle is hidden
        // once every job is done.
        holder.binding.toggle.text = when {
            active -> "Pause"
            !isSeries && items.any { it.status == "failed" } -> "Retry"
            else -> "Resume"
        }
        holder.binding.toggle.setOnClickListener { onToggle(group) }
        holder.binding.delete.setOnClickListener { onDelete(group) }
    }
}
