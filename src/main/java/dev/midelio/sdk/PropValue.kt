package dev.midelio.sdk

import kotlinx.serialization.Serializable

/**
 * Property value carried in event props: a string, number, boolean or null,
 * modelled as a sealed class.
 *
 * Serialized with the custom [PropValueSerializer].
 */
@Serializable(with = PropValueSerializer::class)
sealed class PropValue {
    data class Str(val value: String) : PropValue()
    /**
     * All numbers are Double, so integers above 2^53 lose precision.
     */
    data class Num(val value: Double) : PropValue()
    data class Bool(val value: Boolean) : PropValue()
    data object Null : PropValue()
}
