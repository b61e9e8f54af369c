package ge.devtool.app.devicehierarchy

/** A screen rectangle in device pixels; right and bottom are exclusive edges. */
data class UiBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Width and height are not clamped. They are zero or negative when the edges are equal or
     * reversed.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
