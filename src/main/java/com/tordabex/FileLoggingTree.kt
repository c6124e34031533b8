/*
 * A Timber tree that writes each log entry, as a colored HTML paragraph, to one file in the app's
 * private files directory and keeps that file within a fixed size. log formats the entry and
 * passes it to writeToFile inside runSafely, so a failure while formatting or writing is reported
 * through Timber under this tree's own tag instead of being thrown. isLoggable then drops that
 * report here, so a failure cannot loop back into the file.
 */
package com.tordabex

import android.content.Context
import android.util.Log
import app.common.LogPriority
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

class FileLoggingTree(private val context: Context, private val minPriority: Int) : Timber.Tree() {
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.getDefault())

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return (minPriority <= priority
                // Failures of this tree itself are not written to the file.
                && tag != "FileLoggingTree")
    }

    /**
     * Synchronized so concurrent calls neither interleave their read-modify-write of the file nor
     * use the shared SimpleDateFormat, which is touched only here, at the same time.
     */
    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        runSafely {
            // Entry shape is time/priority label/tag/message; a null or blank tag becomes a fixed
            // default, and line breaks become HTML breaks so each entry stays one paragraph.
            val logContent = String.format("<p><font color=\"" + priorityToColor(priority) + "\">%s/%s/%s/%s;</font></p>\n",
                    dateFormat.format(Date()),
                    LogPriority.label(priority),
                    if (tag.isNullOrBlank()) "MobileAssistant" else tag,
                    message.replace("\n", "</br>"))
            writeToFile(logContent)
        }
    }

    private fun priorityToColor(priority: Int): String {
        return when (priority) {
            Log.VERBOSE -> "gray"
            Log.DEBUG -> "dimgray"
            Log.INFO -> "green"
            Log.WARN -> "goldenrod"
            Log.ERROR -> "crimson"
            Log.ASSERT -> "red"
            else -> {
                // runSafely catches this, so an entry with an unknown priority is not written.
                throw IllegalArgumentException("unsupported priority: $priority")
            }
        }
    }

    private fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Timber.tag("FileLoggingTree").e(e)
        }
    }

    @Throws(IOException::class)
    private fun writeToFile(message: String) {
        RandomAccessFile(File(context.filesDir, LOG_FILE_NAME), "rw").use { logFile ->
            val fileSize = logFile.length()
            if (fileSize > LOG_FILE_SIZE) {
                throw IOException("Logging file size reached $fileSize bytes, when maximum file size should be $LOG_FILE_SIZE")
            }
            val bytesToWrite = message.toByteArray()
            if (bytesToWrite.size + fileSize > LOG_FILE_SIZE) {
                if (bytesToWrite.size > LOG_FILE_SIZE) {
                    // An entry larger than the limit on its own replaces the whole file with its
                    // last LOG_FILE_SIZE bytes.
                    val newBuffer = Arrays.copyOfRange(bytesToWrite, bytesToWrite.size - LOG_FILE_SIZE, bytesToWrite.size)
                    logFile.setLength(0)
                    logFile.seek(0)
                    logFile.write(newBuffer)
                } else {
                    // Keep the newest part of the file that still fits next to the new entry.
                    val oldBufferSize = LOG_FILE_SIZE - bytesToWrite.size
                    val oldBuffer = ByteArray(oldBufferSize)
                    // Example: fileSize 4194300 and a 10-byte entry give oldBufferSize 4194294 and
                    // a seek to 6, so the file keeps bytes 6 to the end, then the entry, for
                    // exactly 4194304 bytes.
                    logFile.seek(fileSize + bytesToWrite.size - LOG_FILE_SIZE)
                    logFile.read(oldBuffer, 0, oldBufferSize)
                    logFile.setLength(0)
                    logFile.seek(0)
                    logFile.write(oldBuffer)
                    logFile.write(message.toByteArray())
                }
            } else {
                logFile.seek(fileSize)
                logFile.write(bytesToWrite)
            }
        }
    }

    companion object {
        private const val LOG_FILE_NAME = "com.PelvaVel.MobileAssistant.Logs.html"
        /* No files larger than 4 MB */
        private const val LOG_FILE_SIZE = 1024 * 1024 * 4
    }
}
