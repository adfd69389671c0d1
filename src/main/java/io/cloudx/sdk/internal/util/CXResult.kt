package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * The outcome of an operation: a value, or the [CloudXError] it failed with.
 */
sealed class CXResult<out T> {

    data class Success<out T>(val value: T) : CXResult<T>()

    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    val isSuccess: Boolean get() = this is Success

    fun successOrNull(): T? = (this as? Success)?.value

    fun failureOrNull(): CloudXError? = (this as? Failure)?.error

    /**
     * The value; throws if this is a failure, so call it only after checking for one.
     */
    fun requireSuccess(): T = when (this) {
        is Success -> value
        is Failure -> throw IllegalStateException("Expected success, got ${error.formattedMessage}", error.cause)
    }
}

fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

@JvmName("successOf")
fun <T> toSuccess(value: T): CXResult<T> = CXResult.Success(value)

fun CloudXError.toFailure(): CXResult.Failure = CXResult.Failure(this)

@JvmName("failureOf")
fun toFailure(error: CloudXError): CXResult.Failure = CXResult.Failure(error)

fun CloudXErrorCode.toFailure(message: String? = null, cause: Throwable? = null): CXResult.Failure =
    CXResult.Failure(this.toCloudXError(message, cause))
