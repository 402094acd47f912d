/*
 * Finds the wallpaper file, shrinks the image to 64×64 and sorts each coloured pixel into a
 * 36-bucket hue histogram. Alongside each bucket's weight it keeps weighted sine and cosine sums
 * of the hue. The strongest bucket, counting half of each neighbour, then yields a circular mean
 * hue, returned as a fixed-saturation colour. Any failure or missing input along the way becomes
 * null.
 */
package app.ghostly.desktop

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.sin

/**
 * Extracts a dominant accent colour from the current desktop wallpaper.
 * Windows only; every step degrades to "no opinion" (null) so the caller
 * keeps its default accent.
 */
object WallpaperAccent {
    /** The wallpaper file named in the registry, falling back to the transcoded copy under APPDATA. */
    private fun wallpaperFile(): File? {
        // The query must yield a non-empty path to an existing file; any exception from starting
        // or reading the process also ends as null.
        val fromRegistry = runCatching {
            val out = ProcessBuilder("reg", "query", "HKCU\\Control Panel\\Desktop", "/v", "WallPaper")
                .redirectErrorStream(true).start().inputStream.bufferedReader().readText()
            // The capture runs to the end of the REG_SZ line, because the dot does not match a
            // newline, and trim strips the trailing carriage return.
            Regex("REG_SZ\\s+(.+)").find(out)?.groupValues?.get(1)?.trim()
        }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { File(it) }?.takeIf { it.isFile }

        val transcoded = System.getenv("APPDATA")
            ?.let { File(it, "Microsoft\\Windows\\Themes\\TranscodedWallpaper") }
            ?.takeIf { it.isFile }

        // The registry path always wins, and the APPDATA copy is used only when the registry gives
        // nothing usable.
        return fromRegistry ?: transcoded
    }

    /**
     * The wallpaper's dominant hue as an opaque ARGB long, or null when not on
     * Windows, no wallpaper is found, no hue dominates, or anything fails.
     *
     * Samples a 64×64 downscale into a 36-bucket hue histogram, weighting each
     * pixel by saturation×brightness. Dark or washed-out pixels carry no
     * accent information and are skipped.
     */
    fun read(): Long? = runCatching {
        if (hostOs != HostOs.WINDOWS) return null
        val file = wallpaperFile() ?: return null
        // ImageIO.read returns null for formats it cannot decode.
        val src = ImageIO.read(file) ?: return null

        val size = 64
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(src, 0, 0, size, size, null)
        g.dispose()

        val buckets = 36
        val weight = DoubleArray(buckets)
        val sinSum = DoubleArray(buckets)
        val cosSum = DoubleArray(buckets)
        val hsb = FloatArray(3)
        for (y in 0 until size) for (x in 0 until size) {
            val rgb = img.getRGB(x, y)
            Color.RGBtoHSB(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF, hsb)
            if (hsb[2] < 0.18f || hsb[1] < 0.18f) continue  // too dark / too grey to say "colour"
            val w = (hsb[1] * hsb[2]).toDouble()
            // Hue lies in 0..1, so 0.25 falls in bucket 9; a hue of exactly 1.0 would give 36 and
            // is clamped to 35.
            val b = (hsb[0] * buckets).toInt().coerceIn(0, buckets - 1)
            weight[b] += w
            // Summing sine and cosine gives a circular average, so hues on both sides of the red
            // wrap point do not average to cyan.
            val theta = hsb[0] * 2 * Math.PI
            sinSum[b] += w * sin(theta)
            cosSum[b] += w * cos(theta)
        }

        // Pick the bucket whose weight plus half of its neighbours' is largest;
        // too little weight in it means there is no dominant colour.
        val best = (0 until buckets).maxByOrNull {
            // The modulo wraps the neighbours, so bucket 0 is paired with buckets 35 and 1.
            weight[it] + 0.5 * (weight[(it + buckets - 1) % buckets] + weight[(it + 1) % buckets])
        } ?: return null
        // Only the bucket's own weight is tested, not the neighbour sum; with each pixel weighing
        // at most 1, at least a few saturated pixels must land in it.
        if (weight[best] < 1.0) return null

        // atan2 gives −π..π, which maps to −0.5..0.5; a mean angle of −π/2 becomes −0.25 and then
        // 0.75.
        val hue = (kotlin.math.atan2(sinSum[best], cosSum[best]) / (2 * Math.PI)).toFloat()
            .let { if (it < 0f) it + 1f else it }

        // Hand back an accent, not the wallpaper's literal colour: fixed
        // saturation and full brightness.
        (Color.HSBtoRGB(hue, 0.42f, 1f).toLong() and 0xFFFFFFL) or 0xFF000000L
    }.getOrNull()
}
