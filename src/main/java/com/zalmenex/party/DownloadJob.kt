package com.zalmenex.party

/**
 * One copy of a title being fetched into movies/<movieId>/. status is "downloading", "paused",
 * "failed" or "done"; progress runs 0..1; torrent is the .torrent URL a resume fetches again.
 */
data class DownloadJob(
  val movieId: String,
  val title: String,
  val hash: String,
  val quality: String,
  val status: String,
  val progress: Double,
  val error: String? = null,
  val groupId: String = "",
  val torrent: String = "",
)

/** The jobs shown as one row: a single title, or the episodes sharing a groupId. */
data class DownloadGroup(val title: String, val jobs: List<DownloadJob>)
