/*
 * Writes messages to Logcat under one fixed tag, picking the priority by method: log goes to
 * debug, info to info, logWarning and warn to warning, logError and error to error. Every writing
 * method first checks a flag and drops the call when the message is null, and some overloads also
 * drop it when the throwable is null. Overloads taking a Class put that class's toString and a
 * colon before the message. LOG and Default both return the same companion, so calls through them
 * reach these same methods.
 */
package app.log

import android.util.Log
import android.util.TimingLogger

/**
 * Helper class to log messages to LogCat with a clear identifier tag.
 */
class AppLogger
{
    companion object
    {
        // Every call writes under this tag, so filtering Logcat on it shows all of these messages.
        private const val TAG = "AV-SDK"
        private val enabled = true
        // Only the warning methods check this flag; the error, debug and info methods check
        // enabled instead.
        private val warningsEnabled = true

        private val timeLogger = TimingLogger(TAG, "TimeLogger")

        /** The same logger, for callers that write AppLogger.LOG or AppLogger.Default. */
        @JvmField
        val LOG: Companion = this

        val Default: Companion
            get() = this

        fun isEnabled() = enabled

        fun getTag() = TAG

        fun isWarningsEnabled() = warningsEnabled

        fun logTrace(instance: Class<*>, message: String?)
        {
        }

        fun logError(instance: Class<*>, message: String?, e: Throwable?)
        {
            // Both the message and the throwable must be non-null, so a call with a null exception
            // writes nothing; the overload without a throwable covers that case.
            if(isEnabled() && message != null && e != null)
            {
                Log.e(getTag(), "$instance : $message", e)
            }
        }

        fun logTrace(message: String?)
        {
        }

        fun logError(message: String?, e: Throwable?)
        {
            if(isEnabled() && message != null && e != null)
            {
                Log.e(getTag(), message, e)
            }
        }

        fun logError(instance: Class<*>, message: String?)
        {
            if(isEnabled() && message != null)
                Log.e(getTag(), "$instance : $message")
        }

        fun logError(message: String?)
        {
            if(isEnabled() && message != null)
                Log.e(getTag(), message)
        }

        fun logWarning(message: String?, e: Throwable?)
        {
            // As with logError, a null throwable drops the whole warning rather than writing the
            // message alone.
            if(isWarningsEnabled() && message != null && e != null)
                Log.w(getTag(), message, e)
        }

        fun logWarning(instance: Class<*>, message: String?)
        {
            if(isWarningsEnabled() && message != null)
                Log.w(getTag(), "$instance : $message")
        }

        fun logWarning(message: String?)
        {
            if(isWarningsEnabled() && message != null)
                Log.w(getTag(), message)
        }

        fun log(message: String?)
        {
            if(isEnabled() && message != null)
                Log.d(getTag(), message)
        }

        fun log(message: String?, e: Throwable?)
        {
            // Unlike the error and warning overloads that take a throwable, this one writes even
            // when e is null and passes e to Log.d as given.
            if(isEnabled() && message != null)
                Log.d(getTag(), message, e)
        }

        fun log(instance: Class<*>, message: String?)
        {
            if(isEnabled() && message != null)
                Log.d(getTag(), "$instance : $message")
        }

        fun info(message: String?)
        {
            if(isEnabled() && message != null)
                Log.i(getTag(), message)
        }

        // warn and error only forward to logWarning and logError, so they keep those methods' null
        // checks.
        fun warn(message: String?) = logWarning(message)

        fun error(message: String?, e: Throwable?) = logError(message, e)
    }
}
