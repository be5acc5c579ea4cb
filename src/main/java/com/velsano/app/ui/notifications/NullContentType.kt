package com.velsano.app.ui.notifications

// Default content type for list items: every item has the same (null) type.
object NullContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, so all rows share a single content type.
     */
    override fun invoke(any: Any?): Any? = null
}
