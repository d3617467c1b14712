package com.zalmenex.party

import android.content.Context
import java.io.File

/** Finds downloaded videos under the app's movies/<movieId>/ folders. */
object LibraryFiles {
  private val VIDEO = setOf("mp4", "mkv", "webm", "avi", "mov", "m4v")

  /** The largest video file in the title's folder (any depth), or null when there is none. */
  fun video(context: Context, movieId: String): File? =
    File(context.filesDir, "movies/$movieId").walk()
      .filter { it.isFile && it.extension.lowercase() in VIDEO }
      .maxByOrNull { it.length() }
}
