package app.common

import android.util.Log

/** Short names of the android.util.Log priorities, as logcat prints them. */
object LogPriority {

    @JvmStatic
    fun label(priority: Int): String = when (priority) {
        Log.VERBOSE -> "V"
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        Log.ASSERT -> "A"
        else -> priority.toString()
    }
}
