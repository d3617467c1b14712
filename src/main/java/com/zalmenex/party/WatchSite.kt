/*
 * Holds one watch site's provider, display name, icon resource and login URL.
 */
package com.zalmenex.party

import androidx.annotation.DrawableRes

internal data class WatchSite(val provider: String, val name: String, @DrawableRes val icon: Int, val loginUrl: String)
