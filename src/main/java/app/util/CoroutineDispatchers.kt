package app.util

import o8.d0_2

data class CoroutineDispatchers(
    val networkIO: d0_2,
    val diskIO: d0_2,
    val computation: d0_2,
    val main: d0_2
) {
    override fun toString(): String {
        return "AppCoroutineDispatchers(networkIO=$networkIO, diskIO=$diskIO, computation=$computation, main=$main)"
    }
}
