package com.cytedor

/**
 * The overlays of one frame, drawn in the order they were added.
 */
class Overlays {
    val overlays = ArrayList<Overlay>()

    fun addOverlay(overlay: Overlay) {
        overlays.add(overlay)
    }
}
