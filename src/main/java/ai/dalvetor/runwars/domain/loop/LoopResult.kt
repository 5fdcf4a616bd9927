package ai.dalvetor.runwars.domain.loop

import ai.dalvetor.runwars.domain.geo.GeoPoint

/** Один найденный полигон петли плюс вердикт античита. */
data class LoopResult(
    /** Внешнее кольцо. */
    val ring: List<GeoPoint>,
    /** Внутренние «дырки» */
    val holes: List<List<GeoPoint>>,
    val areaM2: Double,
    val perimeterM: Double,
    val valid: Boolean,
    /** machine-ready причина отклонения; null, если петля валидна. */
    val rejectReason: String?,
)
