package io.cloudx.sdk.internal.httpclient

internal sealed class RetryStrategy {
    abstract val maxAttempts: Int

    /**
     * Constant delay strategy with optional jitter.
     *
     * @param maxRetries Maximum number of retry attempts (not counting the initial attempt)
     * @param delayMs Base constant delay in milliseconds between retries
     * @param randomizationMs Maximum random jitter to add (0 to randomizationMs range), defaults to 1000ms
     */
    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = 1000L,
        val randomizationMs: Long = 1000L
    ) : RetryStrategy() {
        init {
            // Zero is allowed and gives a single attempt with no retries.
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }
        /**
         * Counts the initial call too, so maxRetries = 2 gives 3 attempts.
         */
        override val maxAttempts: Int = maxRetries + 1
    }

    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1000L,
        val maxDelayMs: Long = 30_000L
    ) : RetryStrategy() {
        init {
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }
        override val maxAttempts: Int = maxRetries + 1
    }

    /**
     * Never retries, so its computed delay is always 0.
     */
    object None : RetryStrategy() {
        override val maxAttempts: Int = 1
    }
}
