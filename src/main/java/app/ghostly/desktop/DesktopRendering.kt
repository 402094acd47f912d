/*
 * On Windows only, sets Skiko system-property defaults. putIfAbsent keeps any value supplied
 * earlier, such as on the command line.
 */
package app.ghostly.desktop

fun configureDesktopRendering() {
    if (hostOs != HostOs.WINDOWS) return
    // Pin Skiko to OpenGL on Windows unless a render API was already set.
    System.getProperties().putIfAbsent("skiko.renderApi", "OPENGL")
    // Limit Skiko's GPU resource cache to 64 MB unless already set.
    System.getProperties().putIfAbsent("skiko.gpu.resourceCacheLimit", "64M")
}
