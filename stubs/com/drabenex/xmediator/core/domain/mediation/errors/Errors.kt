// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.mediation.errors

sealed class AdapterLoadError {
    data object Initialization : AdapterLoadError()
    data object ReInitialization : AdapterLoadError()
    data object InvalidConfiguration : AdapterLoadError()

    /** A network's numeric code goes to errorCode, a string status code to statusCode. */
    data class RequestFailed(
        val errorCode: Int? = null,
        val message: String? = null,
        val statusCode: String? = null,
    ) : AdapterLoadError()
}

sealed class AdapterShowError {
    data class ShowFailed(val errorCode: Int? = null, val message: String? = null) : AdapterShowError()
    data class Blocked(val message: String) : AdapterShowError()
}
