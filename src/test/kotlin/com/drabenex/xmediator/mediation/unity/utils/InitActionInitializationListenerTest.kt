/*
 * Checks how InitActionInitializationListener resumes a caller suspended in wrapCallback:
 * completion resumes it with Success(Unit), and a failure, here an internal error with a message,
 * with Error(Initialization), so the SDK's reason and message do not reach the result.
 */
package com.drabenex.xmediator.mediation.unity.utils

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.wrapCallback
import com.unity3d.ads.UnityAds
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitActionInitializationListenerTest {

    @Test
    fun eachCallbackResumesTheWaitingCaller() = runBlocking {
        val success = wrapCallback<Either<AdapterLoadError, Unit>> {
            InitActionInitializationListener(it).onInitializationComplete()
        }
        assertEquals(Either.Success<AdapterLoadError, Unit>(Unit), success)

        val failure = wrapCallback<Either<AdapterLoadError, Unit>> {
            InitActionInitializationListener(it)
                .onInitializationFailed(UnityAds.UnityAdsInitializationError.INTERNAL_ERROR, "no network")
        }
        assertEquals(Either.Error<AdapterLoadError, Unit>(AdapterLoadError.Initialization), failure)
    }
}
