/*
 * Data class holding one value of type T, compared and hashed by that value.
 */
package app.common

data class Optional<T>(val value: T)
