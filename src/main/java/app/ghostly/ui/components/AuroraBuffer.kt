/*
 * Caches aurora column data so it is rebuilt only when its inputs change. prepareColumns maps each
 * pixel column to a world x. For each curtain it then records the run of columns it covers, along
 * with precomputed envelope values.
 */
package app.ghostly.ui.components

/** The cached per-frame aurora state: the column worklist and its mesh. */
internal class AuroraBuffer {
    val mesh = AuroraMesh()

    /**
     * The column worklist cache, rebuilt only when its inputs change.
     */
    var worldX: FloatArray = FloatArray(0)
        private set
    var spans: List<CurtainSpan> = emptyList()
        private set
    private var columnScale = 0f
    /**
     * Starting at NaN makes the first prepareColumns call always rebuild, because NaN never
     * compares equal to itself.
     */
    private var columnYaw = Float.NaN

    /**
     * Elapsed time of the buffered frame, in milliseconds. [Long.MIN_VALUE] until the first frame.
     */
    var ms = Long.MIN_VALUE
    var yaw = 0f

    var palette: NightPalette? = null

    /** The screen width the columns were built for. */
    private var screenWidth = 0f

    /** Rebuilds the column worklist only when the width, screen, scale or yaw changes. */
    fun prepareColumns(width: Int, screen: Float, scale: Float, yaw: Float) {
        if (worldX.size == width && screenWidth == screen &&
            columnScale == scale && columnYaw == yaw
        ) return
        screenWidth = screen
        columnScale = scale
        columnYaw = yaw
        // Each column maps from its pixel centre: with screen 400, scale 2 and yaw 0, column 0
        // gives 0.5*2/400 - 0.4 = -0.3975.
        worldX = FloatArray(width) { i -> (i + 0.5f) * scale / screen + yaw - 0.4f }
        spans = CURTAINS.mapNotNull { c ->
            // First column at or after x0, and the end (exclusive) of the columns up to x1.
            val first = worldX.binarySearch(c.x0).let { if (it < 0) -it - 1 else it }
            // An exact hit on x1 counts that column, hence +1; a miss gives the insertion point.
            val end = worldX.binarySearch(c.x1).let { if (it < 0) -it - 1 else it + 1 }
            // Curtains that cover no columns are dropped from spans.
            if (end <= first) null
            else CurtainSpan(c, first, FloatArray(end - first) { k -> c.envelope(worldX[first + k]) })
        }
    }
}
