/*
 * Read-only list that copies its items into its own ArrayList, so later changes to the source
 * collection don't show; each builder build makes a fresh copy, so earlier lists are unaffected by
 * later adds.
 */
package collect

interface ReadOnlyList : List<Any?>

class FrozenList(items: Collection<Any?>) : AbstractList<Any?>(), ReadOnlyList {
    @JvmField val items: List<Any?> = ArrayList(items)

    override val size: Int get() = items.size

    override fun get(index: Int): Any? = items[index]

    companion object {
        fun builder() = FrozenListBuilder()
    }
}

class FrozenListBuilder {
    private val items = ArrayList<Any?>()

    fun add(item: Any?) {
        items.add(item)
    }

    fun build(): ReadOnlyList = FrozenList(items)
}
