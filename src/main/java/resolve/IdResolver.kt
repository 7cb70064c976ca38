/*
 * Resolves a possibly null identifier to an object.
 */
package resolve

fun interface IdResolver {
    fun resolve(identifier: Long?): Any?
}
