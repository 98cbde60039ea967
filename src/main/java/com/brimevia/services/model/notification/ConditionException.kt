/*
 * Exception with a message and a flag marking an expired condition.
 */
package com.brimevia.services.model.notification

data class ConditionException(
    override val message: String,
    val isExpired: Boolean = false
) : Exception(message)
