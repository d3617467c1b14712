/*
 * Smoke-checks the build: each listed screen layout inflates through its view binding under the
 * app theme, and the manifest makes LibraryActivity the launcher and Theme_Rivu the application
 * theme.
 */
package com.zalmenex.party

import android.view.LayoutInflater
import com.zalmenex.party.databinding.ActivityBrowseBinding
import com.zalmenex.party.databinding.ActivityDownloadsBinding
import com.zalmenex.party.databinding.ActivityFriendsBinding
import com.zalmenex.party.databinding.ActivityHomeBinding
import com.zalmenex.party.databinding.ActivityLibraryBinding
import com.zalmenex.party.databinding.ActivityLoginBinding
import com.zalmenex.party.databinding.ActivityPartyBinding
import com.zalmenex.party.databinding.ActivityPlayerBinding
import com.zalmenex.party.databinding.ActivityProfileBinding
import com.zalmenex.party.databinding.ActivityTitleBinding
import com.zalmenex.party.databinding.ActivityTmdbBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun everyScreenLayoutInflatesWithItsBinding() {
    // The theme is set on the application context before any binding inflates, so theme attributes
    // in the layouts resolve against it.
    val inflater = LayoutInflater.from(app.also { it.setTheme(R.style.Theme_Rivu) })
    val roots = listOf(
      ActivityBrowseBinding.inflate(inflater).root, ActivityDownloadsBinding.inflate(inflater).root,
      ActivityFriendsBinding.inflate(inflater).root, ActivityHomeBinding.inflate(inflater).root,
      ActivityLibraryBinding.inflate(inflater).root, ActivityLoginBinding.inflate(inflater).root,
      ActivityPartyBinding.inflate(inflater).root, ActivityPlayerBinding.inflate(inflater).root,
      ActivityProfileBinding.inflate(inflater).root, ActivityTitleBinding.inflate(inflater).root,
      ActivityTmdbBinding.inflate(inflater).root,
    )
    // An inflation error would already throw above; this only checks that each of the eleven
    // bindings gave a root.
    roots.forEach { assertNotNull(it) }
  }

  @Test fun launcherIsTheLibrary() {
    // getLaunchIntentForPackage returns null without a launcher activity, in which case the first
    // assertion sees null.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    assertEquals(LibraryActivity::class.java.name, launch?.component?.className)
    assertEquals(R.style.Theme_Rivu, app.applicationInfo.theme)
  }
}
