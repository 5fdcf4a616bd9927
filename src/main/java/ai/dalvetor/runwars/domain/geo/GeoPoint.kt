package ai.dalvetor.runwars.domain.geo

/** A point on the globe, in degrees. */
data class GeoPoint(val lat: Double, val lon: Double)
