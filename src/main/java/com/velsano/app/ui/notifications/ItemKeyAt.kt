package com.velsano.app.ui.notifications

class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Maps a list position to its item's key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
