package ai.dalvetor.runwars.domain.capture

import ai.dalvetor.runwars.domain.geo.GeoPoint

/**
 * Обёртка H3. Интерфейс позволяет подменять реализацию (например, в тестах).
 */
interface H3Index {
    /**
     * Cells are passed as strings; CapturePreview always calls this with rules.h3Res, so trail and
     * loop cells share one resolution.
     */
    fun latLngToCell(lat: Double, lon: Double, res: Int): String

    /** Центр ячейки. */
    fun cellToLatLng(cell: String): GeoPoint

    /** Контур ячейки (для рендера полигонов). */
    fun cellToBoundary(cell: String): List<GeoPoint>

    /**
     * Заполнение полигона (периметра петли) ячейками разрешения [res] с учётом дыр [holes].
     */
    fun polygonToCells(ring: List<GeoPoint>, holes: List<List<GeoPoint>>, res: Int): List<String>

    /** k-disk вокруг ячейки. */
    fun gridDisk(cell: String, k: Int): List<String>

    fun isValidCell(cell: String): Boolean
}
