/*
 * Makes the layout JSON for the chat view from one overlay height and a revision number.
 */
package com.velsano.app.bridge

import org.json.JSONObject

/** Builds the chat layout payload; all insets are reported as zero, only the composer overlay height varies. */
object ChatLayoutPayload {
    /**
     * Both inputs are copied unchanged into composerOverlayHeight and revision. The other keys are
     * constant.
     */
    fun build(composerOverlayHeightDp: Double, revision: Int): JSONObject {
        return JSONObject()
            .put("bottomInset", 0)
            .put("scrollPaddingBottom", 0)
            .put("frameReserve", 0)
            .put("topOcclusion", 0)
            .put("composerOverlayHeight", composerOverlayHeightDp)
            .put("duration", 0)
            .put("revision", revision)
    }
}
