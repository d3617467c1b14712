package com.zalmenex.party

/**
 * Each entry pairs a key with a display name, an icon and a sign-in page URL. YouTube signs in
 * through the Google accounts page and continues to youtube.com afterwards.
 */
private val SITES: List<WatchSite> = listOf(
    WatchSite("netflix", "Netflix", R.drawable.ic_provider_netflix, "https://www.netflix.com/login"),
    WatchSite(
        "youtube",
        "YouTube",
        R.drawable.ic_provider_youtube,
        "https://accounts.google.com/ServiceLogin?service=youtube&passive=true&continue=https://www.youtube.com"
    ),
    WatchSite("disneyplus", "Disney+", R.drawable.ic_provider_disneyplus, "https://www.disneyplus.com/login"),
    WatchSite("max", "Max", R.drawable.ic_provider_max, "https://play.max.com/login"),
    WatchSite("hulu", "Hulu", R.drawable.ic_provider_hulu, "https://auth.hulu.com/web/login"),
    WatchSite(
        "prime",
        "Prime Video",
        R.drawable.ic_provider_prime,
        "https://www.primevideo.com/auth-redirect/"
    ),
    WatchSite("appletv", "Apple TV", R.drawable.ic_provider_appletv, "https://tv.apple.com/login"),
    WatchSite("dstv", "DStv", R.drawable.ic_provider_dstv, "https://www.dstv.com/en-za/mydstv")
)
