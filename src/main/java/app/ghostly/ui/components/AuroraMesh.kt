/*
 * Builds a triangle mesh of one-pixel-wide column quads and draws it in a single drawVertices
 * call. clear empties the lists, column appends one strip at a time, and draw paints the whole
 * mesh through a brush modulated by per-vertex white alpha.
 */
package app.ghostly.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices

/** Reused triangle mesh for the aurora's column strips (refilled after [clear]). */
internal class AuroraMesh {
    private val verts = ArrayList<Offset>()
    private val texs = ArrayList<Offset>()
    private val colors = ArrayList<Color>()
    private val idx = ArrayList<Int>()
    private val paint = Paint()

    fun clear() {
        verts.clear(); texs.clear(); colors.clear(); idx.clear()
    }

    /** Appends a one-pixel-wide quad from [top] down by [height], tinted white at [alpha]. */
    fun column(x: Float, top: Float, height: Float, alpha: Float) {
        // The four new vertices take indices i to i+3, so this quad's two triangles refer only to
        // its own corners.
        val i = verts.size
        verts += Offset(x, top); verts += Offset(x + 1f, top)
        verts += Offset(x + 1f, top + height); verts += Offset(x, top + height)
        // Texture coordinates cover the unit square, matching the 1×1 size that draw applies the
        // brush at.
        texs += Offset.Zero; texs += Offset(1f, 0f); texs += Offset(1f, 1f); texs += Offset(0f, 1f)
        val c = Color.White.copy(alpha = alpha)
        repeat(4) { colors += c }
        idx += i; idx += i + 1; idx += i + 2
        idx += i; idx += i + 2; idx += i + 3
    }

    fun draw(canvas: Canvas, brush: Brush) {
        // An empty mesh draws nothing, so calling draw after clear with no columns has no effect.
        if (verts.isEmpty()) return
        // Apply the brush to the paint over a unit size.
        brush.applyTo(Size(1f, 1f), paint, 1f)
        // Modulate multiplies the brush colour by each vertex's white-with-alpha, so alpha fades
        // each column while the brush gives the hue.
        canvas.drawVertices(
            Vertices(VertexMode.Triangles, verts, texs, colors, idx),
            BlendMode.Modulate,
            paint,
        )
    }
}
