/*
 * Wraps an array as a fixed-size list view backed by that array.
 */
package collectionsupport

object ArrayLists {
    fun asList(array: Array<out Any?>): List<Any?> = array.asList()
}
