package com.prilerex.hivecore

/** Outcome of one HTTP exchange; the protocol layer sets DecryptionFailed when a reply fails its check. */
class Result(val code: Code = Code.Success, val message: String = "") {
    enum class Code { Success, InvalidUrl, NetworkError, Timeout, HttpError, DecryptionFailed }

    /**
     * Every code other than Success is a failure, DecryptionFailed on a 2xx reply included.
     */
    val isSuccess: Boolean get() = code == Code.Success
    val isFailure: Boolean get() = !isSuccess

    override fun toString() = "Result(code=$code, message=$message)"
}
