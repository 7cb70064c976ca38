/*
 * Single-method interfaces for consuming a value and for mapping one value to another.
 */
package functional

fun interface ValueConsumer {
    fun accept(t: Any?)
}

fun interface ValueFunction {
    fun apply(t: Any?): Any?
}
