/*
 * Tracks a persisted session and starts a new one when the app comes to the foreground for the
 * first time or after SESSION_TIMEOUT_MS of inactivity. A coroutine collects lifecycle events:
 * ON_START starts or resumes the session, and ON_STOP stamps the last-active time. Every
 * read-modify-save of repository state runs under stateMutex. The network init call runs outside
 * the lock, and the state is read again afterwards. incrementAndSnapshotState numbers ad
 * opportunities within the session.
 */
package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.utcNowEpochMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CXNeftaService(
    private val stateRepo: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,
    scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaService"),
    appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val clock: () -> Long = { utcNowEpochMillis() },
) {
    private val logger: CloudXLogger = CXLogger.forComponent("CXNeftaService")

    private val stateMutex = Mutex()
    // Collection starts as soon as the object is built and runs until cancel() is called.
    private val job: Job = scope.launch {
        appLifecycleEvents.collect { event ->
            when (event) {
                Lifecycle.Event.ON_START -> startOrResumeSession()
                Lifecycle.Event.ON_STOP -> recordLastActive()
                else -> {} // no-op
            }
        }
    }

    private suspend fun initNeftaSession(
        nuid: String?,
        sessionId: Int,
    ): String? {
        val headers = requestProvider.buildHeaders(nuid)
        val request = requestProvider.buildInitRequest(nuid, sessionId)

        val result = api.init(request, headers)
        if (result is CXResult.Failure) {
            logger.w("Nefta init failed: ${result.error.formattedMessage}")
        }
        // A null result makes the caller keep the previous nuid.
        return result.successOrNull()?.nuid
    }

    internal suspend fun recordLastActive() = stateMutex.withLock {
        stateRepo.save(
            stateRepo.state.copy(
                lastActiveTimestamp = clock()
            ),
        )
    }

    internal suspend fun startOrResumeSession() {
        val now = clock()
        val currentState = stateMutex.withLock {
            val current = stateRepo.state
            val inactiveDuration = now - current.lastActiveTimestamp

            // A zero timestamp means no session was ever recorded. With a 30-minute timeout,
            // inactivity of 29 minutes resumes the session, while exactly 30 minutes (1,800,000
            // ms) starts a new one.
            val isFirstStart = current.lastActiveTimestamp == 0L
            val isSessionExpired = inactiveDuration >= SESSION_TIMEOUT_MS
            if (isFirstStart || isSessionExpired) {
                return@withLock current
            }

            // Session is active, just update the activity timestamp
            logger.d("Session resumed (inactive ${inactiveDuration / 1000}s, within timeout)")
            stateRepo.save(
                current.copy(
                    lastActiveTimestamp = now
                ),
            )
            // Returns from the whole function, so a resumed session never calls init.
            return
        }


        // New Session -> Init
        val nextSessionId = if (currentState.lastActiveTimestamp == 0L /*isFirstStart */) 0 else currentState.sessionId + 1
        val newNuid = initNeftaSession(currentState.nuid, nextSessionId) ?: currentState.nuid // Fallback to previous nuid
        // Reads stateRepo.state again instead of reusing currentState, so saves made while init
        // was in flight are kept.
        stateMutex.withLock {
            stateRepo.save(
                stateRepo.state.copy(
                    nuid = newNuid,
                    sessionId = nextSessionId,
                    sessionStartTime = now,
                    lastActiveTimestamp = now,
                    // New session has not ad opportunities
                    adOpportunityId = 0,
                ),
            )
        }
        logger.d("New session started: sessionId=$nextSessionId, nuid=$newNuid")
    }

    fun cancel() {
        job.cancel()
        stateRepo.cancel()
    }

    val state: NeftaState
        get() = stateRepo.state

    // Incrementing under the lock gives each concurrent caller a distinct id. For example, 4
    // becomes 5, and the saved state is returned.
    suspend fun incrementAndSnapshotState(): NeftaState = stateMutex.withLock {
        val newState = state.copy(
            adOpportunityId = state.adOpportunityId + 1
        )
        stateRepo.save(newState)
        newState
    }
}
