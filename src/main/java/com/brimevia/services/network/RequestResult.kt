/*
 * Turns a suspending call into a value: Success holds what the block returned, and Error holds the
 * exception it threw.
 */
package com.brimevia.services.network

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

sealed class RequestResult<out T> {
    data class Success<out T>(val data: T) : RequestResult<T>()
    data class Error(val error: Throwable) : RequestResult<Nothing>()
}

/** Runs block on dispatcher; a failure comes back as RequestResult.Error instead of a throw. */
suspend fun <T> request(dispatcher: CoroutineDispatcher, block: suspend () -> T): RequestResult<T> =
    withContext(dispatcher) {
        try {
            RequestResult.Success(block())
        } catch (e: CancellationException) {
            // Rethrown so that cancellation still ends the coroutine, since the Exception clause
            // below would otherwise catch it.
            throw e
        } catch (e: Exception) {
            RequestResult.Error(e)
        }
    }
