package ai.dalvetor.runwars.ui.nav

import android.net.Uri

/**
 * `runwars://` deep links.
 *
 * Two forms:
 *  - **Id deep link:** `runwars://activity/{id}` → open that activity.
 *  - **Share token:** `http(s)://…/a/{token}` → a [DeepLinkTarget.ShareToken] carrying the token.
 */
object DeepLinks {

    /**
     * Parses an intent URI. Returns null when its scheme is not `runwars`, `https` or `http`.
     */
    fun parse(uri: Uri): DeepLinkTarget? = when (uri.scheme) {
        "runwars" -> when (uri.host) {
            "activity" -> uri.pathSegments.firstOrNull()
                ?.let { DeepLinkTarget.Activity(it) }
                ?: DeepLinkTarget.Map
            // Map cell card: `runwars://map?h3=<cell>`; a missing or blank cell opens the plain map.
            "map" -> uri.getQueryParameter("h3")
                ?.takeIf { it.isNotBlank() }
                ?.let { DeepLinkTarget.MapCell(it) }
                ?: DeepLinkTarget.Map
            "battle" -> DeepLinkTarget.Battle
            "recording" -> DeepLinkTarget.Recording
            else -> DeepLinkTarget.Map
        }
        "https", "http" -> {
            // Path segments come back percent-decoded, so the token holds the decoded text.
            val segments = uri.pathSegments
            // Any host matches; only the path decides. Segments after the token are ignored, and a
            // bare `/a` falls through to the map.
            if (segments.size >= 2 && segments[0] == SHARE_TOKEN_SEGMENT) {
                DeepLinkTarget.ShareToken(token = segments[1])
            } else {
                // Other web paths still open the map rather than returning null.
                DeepLinkTarget.Map
            }
        }
        else -> null
    }

    /** The `/a/{token}` share-token path segment. */
    private const val SHARE_TOKEN_SEGMENT = "a"
}
