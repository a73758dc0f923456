// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.core

sealed class Either<out E, out S> {
    data class Error<out E, out S>(val error: E) : Either<E, S>()
    data class Success<out E, out S>(val value: S) : Either<E, S>()

    /** Inline, so the lambda may call suspend functions. */
    inline fun <T> flatMap(transform: (S) -> Either<@UnsafeVariance E, T>): Either<E, T> = when (this) {
        is Error -> Error(error)
        is Success -> transform(value)
    }
}

fun <E, S> error(error: E): Either<E, S> = Either.Error(error)

fun <E, S> success(value: S): Either<E, S> = Either.Success(value)

@JvmName("toError")
fun <E, S> E.error(): Either<E, S> = Either.Error(this)

@JvmName("toSuccess")
fun <E, S> S.success(): Either<E, S> = Either.Success(this)
