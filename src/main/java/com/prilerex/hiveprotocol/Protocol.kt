package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import java.util.concurrent.Executors

/**
 * Sends one typed call: the caller sets params and headers, then request() builds the HTTP request
 * on a worker thread, sends it, parses the reply into the request object's response and calls
 * back with that object (still on the worker thread).
 */
class Protocol<T : ProtocolRequest>(factory: () -> T) {
    /**
     * One request object per Protocol. request() writes its response into this object, so each
     * Protocol serves one call.
     */
    private val protocolRequest: T = factory()

    fun setParam(key: HiveKeys, value: Any?) {
        protocolRequest.jsonBody.put(key, value)
    }

    fun setParam(key: String, value: Any?) {
        protocolRequest.jsonBody.putCheck(key, value)
    }

    fun setHeader(key: HiveKeys, value: String?) {
        if (value != null) protocolRequest.coreRequest.header[key.value] = value
    }

    fun request(callback: (T) -> Unit) = send(callback) { it.toCoreRequest() }

    /** For the calls whose request type picks the body encoding (socialapi); additionalData is handed on. */
    fun request(requestType: Int, additionalData: String, callback: (T) -> Unit) =
        send(callback) { it.toCoreRequest(requestType, additionalData) }

    private fun send(callback: (T) -> Unit, build: (T) -> com.prilerex.hivecore.Request) {
        executor.execute {
            val coreResponse = try {
                build(protocolRequest).request()
            } catch (e: Exception) {
                Response(Result(Result.Code.NetworkError, e.toString()), 0, null, null)
            }
            protocolRequest.toResponse(coreResponse)
            // The callback runs on the worker thread; UI work must be posted to the main thread,
            // as UserEngagementCoupon does.
            callback(protocolRequest)
        }
    }

    override fun toString() = "Protocol($protocolRequest)"

    private companion object {
        /**
         * Daemon threads don't keep the process alive. The cached pool reuses idle threads and
         * adds more for concurrent calls.
         */
        val executor = Executors.newCachedThreadPool { Thread(it, "HiveProtocol").apply { isDaemon = true } }
    }
}

/** Protocol<T>() for a request class with a no-argument constructor. */
inline fun <reified T : ProtocolRequest> Protocol(): Protocol<T> = Protocol { T::class.java.newInstance() }
