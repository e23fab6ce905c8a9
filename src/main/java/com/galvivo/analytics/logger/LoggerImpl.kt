/*
 * Sends log messages from level-specific helpers through logBase, which picks a tag, appends the
 * caller's source location, and writes to the local Logger, to RemoteLoggerV2, or to both,
 * depending on the target type. Trace has no level of its own in the local Logger, so it is
 * written as Verbose with a "T/" tag prefix, and setLoggerListener turns such events back into
 * Trace. The wrapper listener is held in onLoggerListener, and each call to setLoggerListener
 * unregisters the previous one, so this object keeps at most one wrapper registered. The API log
 * helpers find the calling method's name from the current stack trace.
 */
package com.galvivo.analytics.logger

import com.prilerex.hivecore.Logger
import com.galvivo.Logger.HiveLogType

//-------------------------------------------------------------------
// LoggerImpl: 로깅 유틸리티 클래스
// - 로깅 관련 기능을 가지고 있는 메소드를 모아놓은 클래스
//-------------------------------------------------------------------
object LoggerImpl {

    fun setLoggerListener(listener: (type: HiveLogType, tag: String, message: String) -> Unit) {
        // Drops the wrapper from any earlier call so repeated calls do not leave several wrappers
        // forwarding the same events.
        removeLoggerListener()

        onLoggerListener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
                // Logger.LogType values not matched here fall into the else branch and are never
                // passed to the listener.
                when (type) {
                    Logger.LogType.Verbose -> {
                        // Only the tag prefix is checked, so a Verbose log whose own tag starts
                        // with "T/" is also reported as Trace.
                        if (tag.startsWith("T/")) { // Trace 로그는 "T/" 태그로 구분
                            listener.invoke(HiveLogType.Trace, tag, message)
                        } else {
                            listener.invoke(HiveLogType.Verbose, tag, message)
                        }
                    }
                    Logger.LogType.Debug -> listener.invoke(HiveLogType.Debug, tag, message)
                    Logger.LogType.Info -> listener.invoke(HiveLogType.Info, tag, message)
                    Logger.LogType.Warning -> listener.invoke(HiveLogType.Warning, tag, message)
                    Logger.LogType.Error -> listener.invoke(HiveLogType.Error, tag, message)
                    else -> { /* DO NOTHING */
                    }

                }
            }
        }
        Logger.addListener(onLoggerListener)
    }

    fun removeLoggerListener() {
        // Clears the field after unregistering so the next setLoggerListener starts with no
        // wrapper held.
        Logger.removeListener(onLoggerListener)
        onLoggerListener = null
    }

    //-------------------------------------------------------------------
    // 로컬(개발자 확인용)에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun vL(msg: String?) {
        // The one-argument overloads pass a null tag, which logBase replaces with "HIVE".
        vL(null, msg)
    }

    fun vL(tag: String?, msg: String?) {
        // Every helper in this object passes true for isSdkLog; only the remote path uses it.
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    //-------------------------------------------------------------------
    // 원격에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun vR(msg: String?) {
        vR(null, msg)
    }

    fun vR(tag: String?, msg: String?) {
        // RemoteOnly skips the local Logger entirely, so this message never reaches the local
        // Logger.
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    //-------------------------------------------------------------------
    // 위 두가지 로깅 메소드를 모두 포함하는 형태의 로깅 메소드
    //-------------------------------------------------------------------
    fun v(msg: String?) {
        v(null, msg)
    }

    fun v(tag: String?, msg: String?) {
        // Both sends the same tag and message text to the local and remote outputs.
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    //-------------------------------------------------------------------
    // 로컬(개발자 확인용)에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun dL(msg: String?) {
        dL(null, msg)
    }

    fun dL(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    //-------------------------------------------------------------------
    // 원격에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun dR(msg: String?) {
        dR(null, msg)
    }

    fun dR(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    //-------------------------------------------------------------------
    // 위 두가지 로깅 메소드를 모두 포함하는 형태의 로깅 메소드
    //-------------------------------------------------------------------
    fun d(msg: String?) {
        d(null, msg)
    }

    fun d(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    //-------------------------------------------------------------------
    // 로컬(개발자 확인용)에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun iL(msg: String?) {
        iL(null, msg)
    }

    fun iL(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    //-------------------------------------------------------------------
    // 원격에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun iR(msg: String?) {
        iR(null, msg)
    }

    fun iR(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    //-------------------------------------------------------------------
    // 위 두가지 로깅 메소드를 모두 포함하는 형태의 로깅 메소드
    //-------------------------------------------------------------------
    fun i(msg: String?) {
        i(null, msg)
    }

    fun i(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    //-------------------------------------------------------------------
    // 로컬(개발자 확인용)에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun wL(msg: String?) {
        wL(null, msg)
    }

    fun wL(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    //-------------------------------------------------------------------
    // 원격에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun wR(msg: String?) {
        wR(null, msg)
    }

    fun wR(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    //-------------------------------------------------------------------
    // 위 두가지 로깅 메소드를 모두 포함하는 형태의 로깅 메소드
    //-------------------------------------------------------------------
    fun w(msg: String?) {
        w(null, msg)
    }

    fun w(tag: String?, msg: String?) {
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    //-------------------------------------------------------------------
    // 로컬(개발자 확인용)에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun eL(msg: String?) {
        eL(null, msg)
    }

    fun eL(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    //-------------------------------------------------------------------
    // 원격에서만 사용하는 로깅 메소드
    //-------------------------------------------------------------------
    fun eR(msg: String?) {
        eR(null, msg)
    }

    fun eR(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    //-------------------------------------------------------------------
    // 위 두가지 로깅 메소드를 모두 포함하는 형태의 로깅 메소드
    //-------------------------------------------------------------------
    fun e(msg: String?) {
        e(null, msg)
    }

    fun e(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    /**
     * With no extra frames in between, index 0 is getCallMethodName, 1 is this method and 2 is its
     * caller. If LoginService.login calls this method, the result is "LoginService.login()". The
     * name is logged and also returned.
     */
    fun apiCalledLog(tag: String?, params: String?): String {
        val callApiName: String = getCallMethodName(2)
        // A null params is formatted by %s as the text "null".
        val message = String.format("\n[API_CALL] === %s ===\n%s\n\n", callApiName, params)

        // Trace goes to the local Logger as Verbose with a "T/" prefixed tag.
        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)

        return callApiName
    }

    fun apiReturnLog(tag: String?, result: String?): String {
        val callApiName: String = getCallMethodName(2)
        val message = String.format("\n[API_RET] === %s ===\n%s\n\n", callApiName, result)

        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)
        return callApiName
    }

    /**
     * The API name comes from the argument, not the stack, for example a value returned earlier by
     * apiCalledLog.
     */
    fun apiCallbackLog(tag: String?, apiName: String, result: String) {
        val message = String.format("\n[API_CB] === %s ===\n%s\n\n", apiName, result)
        logBase(HiveLogType.Trace, tag, message, HiveLogOutputTargetType.Both, true)
    }

    // 메소드명 구하는 함수. deep 인자는 호출한 메소드 뎁스에 따라 조절 필요함
    @JvmStatic
    fun getCallMethodName(deep: Int): String {
        // Index 0 of this trace is this method itself, so deep counts frames outward from here.
        val ste = Throwable().fillInStackTrace().stackTrace
        // Depth 2 needs at least 3 frames; with fewer, the fixed placeholder is returned.
        if (ste.size < deep + 1) return "unknown.unknown()"
        // Only the simple class name is kept: "com.galvivo.Foo" becomes "Foo", giving "Foo.bar()".
        return ste[deep].className.substring(ste[deep].className.lastIndexOf('.') + 1) + "." + ste[deep].methodName + "()"
    }


    /**
     * Returns the location of the first stack frame outside LoggerImpl and com.galvivo.Logger.
     * Called from logBase, it skips logBase, the level helper and this method, and stops at the
     * caller's frame.
     */
    fun getCallSourceInfo(): String {
        var callStatus: StackTraceElement? = null


        // Walks from the innermost frame outward and takes the first frame outside this object and
        // com.galvivo.Logger, which is the code that asked for the log.
        val ste = Throwable().fillInStackTrace().stackTrace
        for (st in ste) {
            val hiveLoggerClass: String = com.galvivo.Logger::class.java.name
            // Frames are matched by exact class name.
            if (hiveLoggerClass != st.className && this::class.java.name != st.className) {
                callStatus = st
                break
            }
        }

        // The frame's toString gives text such as "com.galvivo.Foo.bar(Foo.kt:42)", so the suffix
        // becomes "\r at com.galvivo.Foo.bar(Foo.kt:42)\n".
        return if (callStatus != null) {
            "\r at $callStatus\n"
        }
        else {
            " [unknown]"
        }
    }

    /**
     * Chooses which outputs logBase writes to: the local Logger, RemoteLoggerV2, or both.
     */
    enum class HiveLogOutputTargetType {
        LocalOnly,
        RemoteOnly,
        Both,
    }

    /**
     * All level helpers and API helpers end here. The tag and message are normalized once, and the
     * same text goes to each chosen output.
     */
    fun logBase(type: com.galvivo.Logger.HiveLogType,
                tag: String?,
                message: String?,
                targetType: HiveLogOutputTargetType,
                isSdkLog: Boolean) {
        // A null or blank tag becomes "HIVE": "  " gives "HIVE", while "Net" stays "Net".
        var targetTag = tag?.let { it.ifBlank { null } } ?: "HIVE"
        // A null message is logged as "(null)", and the caller location is always appended, e.g.
        // "done\r at com.galvivo.Foo.bar(Foo.kt:42)\n".
        val logMsg = "${message ?: "(null)"}${getCallSourceInfo()}"

        if (targetType == HiveLogOutputTargetType.LocalOnly || targetType == HiveLogOutputTargetType.Both) {
            // HiveLogType values without a branch here write nothing locally but can still reach
            // the remote output below.
            when (type) {
                HiveLogType.Trace -> {
                    // Tag "Net" becomes "T/Net", the prefix that setLoggerListener reads to report
                    // the event as Trace.
                    Logger.v("T/${targetTag}", logMsg)
                }
                HiveLogType.Verbose -> {
                    Logger.v(targetTag, logMsg)
                }
                HiveLogType.Debug -> {
                    Logger.d(targetTag, logMsg)
                }
                HiveLogType.Info -> {
                    Logger.i(targetTag, logMsg)
                }
                HiveLogType.Warning -> {
                    Logger.w(targetTag, logMsg)
                }
                HiveLogType.Error -> {
                    Logger.e(targetTag, logMsg)
                }
                else -> { /* DO NOTHING */
                }
            }
        }

        if (targetType == HiveLogOutputTargetType.RemoteOnly || targetType == HiveLogOutputTargetType.Both) {
            // The remote side gets the tag without the "T/" prefix and receives the level as
            // type.value.
            RemoteLoggerV2.log(type.value, targetTag, logMsg, isSdkLog)
        }
    }

    /**
     * Holds the wrapper registered by setLoggerListener; null when none is registered.
     */
    private var onLoggerListener: Logger.OnLoggerListener? = null

}
