package com.velsano.app.ui.notifications

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list position to its item's content type; the index must exist.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
