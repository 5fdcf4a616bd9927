package ai.dalvetor.runwars.domain.geo

import kotlin.math.hypot

/** Douglas-Peucker line simplification on a metric plane. */
object DouglasPeucker {

    /** Indices of the points kept within [toleranceM], ascending, the first and last always included. */
    fun simplifyIndices(points: List<LocalProjection.XY>, toleranceM: Double): List<Int> {
        if (points.size < 3) return points.indices.toList()
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.lastIndex] = true
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to points.lastIndex)
        while (stack.isNotEmpty()) {
            val (from, to) = stack.removeLast()
            var worst = -1
            var worstD = toleranceM
            for (i in from + 1 until to) {
                val d = distanceToSegment(points[i], points[from], points[to])
                if (d > worstD) {
                    worst = i
                    worstD = d
                }
            }
            if (worst >= 0) {
                keep[worst] = true
                stack.addLast(from to worst)
                stack.addLast(worst to to)
            }
        }
        return points.indices.filter { keep[it] }
    }

    private fun distanceToSegment(p: LocalProjection.XY, a: LocalProjection.XY, b: LocalProjection.XY): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len2 = dx * dx + dy * dy
        if (len2 == 0.0) return hypot(p.x - a.x, p.y - a.y)
        val t = (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
    }
}
