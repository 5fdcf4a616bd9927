package ai.dalvetor.runwars.ui.nav

/**
 * What a parsed link asks the host to do.
 */
sealed class DeepLinkTarget {
    /**
     * The plain map, which is also the fallback for any unknown runwars host or web path.
     */
    data object Map : DeepLinkTarget()
    data object Battle : DeepLinkTarget()
    data object Recording : DeepLinkTarget()
    /** A map cell (`runwars://map?h3=…`). */
    data class MapCell(val h3: String) : DeepLinkTarget()
    /** A recording (`runwars://activity/{id}`). */
    data class Activity(val id: String) : DeepLinkTarget()
    /** A share token (`http(s)://…/a/{token}`). */
    data class ShareToken(val token: String) : DeepLinkTarget()
}
