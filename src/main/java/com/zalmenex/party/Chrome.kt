package com.zalmenex.party

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.ImageViewCompat

/**
 * Shared bottom-navigation wiring for the four bottom tabs (Browse, Home,
 * Shared, Downloads). Tapping the tab you're already on is a no-op; every
 * other tab navigates, and the selected tab's icon and label are tinted.
 */
object Chrome {
    
    const val BROWSE = "browse"
    const val HOME = "home"
    const val SHARED = "shared"
    const val DOWNLOADS = "downloads"

    /** Wires the profile button + bottom-nav tabs; `selected` is this screen's own tab id. */
    fun bind(activity: Activity, selected: String) {
        // Pad the root content view by the system-bar insets so the content
        // stays clear of the status bar and the navigation area.
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // There is no child when no content view has been set yet; inset padding is then skipped.
        if (content != null) {
            ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Left and right padding are forced to zero, replacing any padding the layout gave
                // this view. The insets are returned unconsumed so children still receive them.
                view.setPadding(0, bars.top, 0, bars.bottom)
                insets
            }
            ViewCompat.requestApplyInsets(content)
        }

        // A logged-in session keeps presence running on every screen that binds the chrome.
        if (Session.token(activity) != null) Presence.start(activity)
        activity.findViewById<View>(R.id.profile)?.setOnClickListener {
            activity.startActivity(Intent(activity, ProfileActivity::class.java))
        }

        activity.findViewById<View>(R.id.navHome)?.let {
            mark(activity, R.id.navHomeIcon, R.id.navHomeLabel, selected == HOME)
            it.setOnClickListener { open(activity, LibraryActivity::class.java, selected == HOME) }
        }
        activity.findViewById<View>(R.id.navBrowse)?.let {
            mark(activity, R.id.navBrowseIcon, R.id.navBrowseLabel, selected == BROWSE)
            it.setOnClickListener { open(activity, BrowseActivity::class.java, selected == BROWSE) }
        }
        activity.findViewById<View>(R.id.navShared)?.let {
            mark(activity, R.id.navSharedIcon, R.id.navSharedLabel, selected == SHARED)
            it.setOnClickListener {
                // This tab skips open(). No clear-top flags are added, and the target is chosen
                // from the session at tap time: without a token it goes to LoginActivity.
                if (selected == SHARED) return@setOnClickListener
                activity.startActivity(
                    Intent(
                        activity,
                        if (Session.token(activity) == null) LoginActivity::class.java
                        else HomeActivity::class.java,
                    ),
                )
            }
        }
        activity.findViewById<View>(R.id.navDownloads)?.let {
            mark(activity, R.id.navDownloadsIcon, R.id.navDownloadsLabel, selected == DOWNLOADS)
            it.setOnClickListener { open(activity, DownloadsActivity::class.java, selected == DOWNLOADS) }
        }
    }

    /** Opens one library title. */
    fun openTitle(activity: Activity, movie: Movie) {
        activity.startActivity(
            Intent(activity, TitleActivity::class.java).putExtra(TitleActivity.EXTRA_ID, movie.id),
        )
    }

    /** No-op when already on `destination`; otherwise open it as a fresh top screen. */
    private fun open(activity: Activity, destination: Class<out Activity>, already: Boolean) {
        if (already) return
        // If the destination is already in the task, the screens above it are finished. An
        // instance on top gets onNewIntent instead of being created again.
        activity.startActivity(
            Intent(activity, destination).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
    }

    /**
     * The selected tab uses the brand colour and the others use muted. An icon or label missing
     * from this layout is skipped.
     */
    private fun mark(activity: Activity, iconId: Int, labelId: Int, selected: Boolean) {
        val colour = ContextCompat.getColor(activity, if (selected) R.color.brand else R.color.muted)
        activity.findViewById<ImageView?>(iconId)?.let { ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(colour)) }
        activity.findViewById<TextView?>(labelId)?.setTextColor(colour)
    }
}
