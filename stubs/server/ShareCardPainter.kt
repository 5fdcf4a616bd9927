// Stand-in game server (see StandInServer.kt): draws a share card as a plain PNG, a solid card with
// the run's figures as text, so the app's share job gets real image bytes.
package stubs.server

import ai.dalvetor.runwars.data.api.ActivityDto
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object ShareCardPainter {
    fun paint(format: String, run: ActivityDto?, nickname: String?): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val (w, h) = if (format == "story") 1080 to 1920 else 1080 to 1080
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(0x10, 0x14, 0x1A)
        g.fillRect(0, 0, w, h)
        g.color = Color(0xB6, 0xFF, 0x3B)
        g.fillRect(0, 0, w, 24)
        val lines = listOf(
            nickname ?: "RunWars",
            "%.2f km".format((run?.distanceM ?: 0.0) / 1000.0),
            "%d:%02d".format((run?.durationS ?: 0L) / 60, (run?.durationS ?: 0L) % 60),
            "${run?.captures?.total ?: 0} cells",
        )
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 96)
        lines.forEachIndexed { i, text ->
            g.color = if (i == 0) Color(0xB6, 0xFF, 0x3B) else Color.WHITE
            g.drawString(text, 80, h / 3 + i * 160)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
