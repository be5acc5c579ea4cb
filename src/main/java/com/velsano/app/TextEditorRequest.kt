/*
 * Pairs a text editor configuration with the callback that receives a JSON result.
 */
package com.velsano.app

import com.velsano.app.bridge.TextEditorConfig
import org.json.JSONObject

internal class TextEditorRequest(
    val config: TextEditorConfig,
    val resolve: (JSONObject) -> Unit
)
