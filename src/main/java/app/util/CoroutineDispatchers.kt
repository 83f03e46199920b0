/*
 * Bundles four coroutine dispatchers so callers receive network, disk, computation and main
 * contexts as one value.
 */
package app.util

import kotlinx.coroutines.CoroutineDispatcher

data class CoroutineDispatchers(
    val networkIO: CoroutineDispatcher,
    val diskIO: CoroutineDispatcher,
    val computation: CoroutineDispatcher,
    val main: CoroutineDispatcher
) {
    /**
     * The output is labelled AppCoroutineDispatchers rather than with the class name.
     */
    override fun toString(): String {
        return "AppCoroutineDispatchers(networkIO=$networkIO, diskIO=$diskIO, computation=$computation, main=$main)"
    }
}
