/*
 * Every log call funnels into the private log method, which checks shouldLog before any
 * formatting, so a priority that no tree accepts costs no formatting work. The method then takes a
 * trailing Throwable off the arguments, formats the rest and hands the text to each tree that
 * accepts the priority. The trees sit in one copy-on-write list shared by the companion, so a
 * thread that plants or uproots while another logs doesn't disturb that loop.
 */
package com.briridor.common.utility

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's logger: messages go to every planted tree that logs their priority. With no tree
 * planted nothing is logged. Messages with arguments are formatted with String.format; a
 * Throwable given as the last argument is logged with its stack trace.
 */
class Logger {

    /** A destination for log messages. */
    abstract class Tree {
        /**
         * Every priority is accepted by default; a subclass narrows this, as ReleaseTree does.
         */
        open fun isLoggable(priority: Int): Boolean = true
        abstract fun log(priority: Int, tag: String, message: String, t: Throwable?)
    }

    /** Logs every priority to the Android log. */
    open class DebugTree : Tree() {
        override fun log(priority: Int, tag: String, message: String, t: Throwable?) {
            // The stack trace goes on its own line under the message, so one println carries both.
            Log.println(priority, tag, if (t == null) message else message + "\n" + Log.getStackTraceString(t))
        }
    }

    /** Logs INFO and above to the Android log. */
    class ReleaseTree : DebugTree() {
        /**
         * VERBOSE and DEBUG fall below INFO, so calls to v, dev and d go nowhere through this
         * tree.
         */
        override fun isLoggable(priority: Int): Boolean = priority >= Log.INFO
    }

    companion object Forest {
        private const val TAG = "Logger"
        /**
         * The list takes duplicates, so a tree planted twice gets each message twice.
         */
        private val trees = CopyOnWriteArrayList<Tree>()

        @JvmStatic
        fun plant(tree: Tree, context: Context) {
            trees.add(tree)
        }

        @JvmStatic
        fun uprootAll() = trees.clear()

        @JvmStatic
        fun treeCount(): Int = trees.size

        @JvmStatic
        fun shouldLog(priority: Int): Boolean = trees.any { it.isLoggable(priority) }

        @JvmStatic
        fun v(message: String?, vararg args: Any?) = log(Log.VERBOSE, message, args)
        /**
         * The Throwable's message becomes the text and the Throwable is the only argument, so log
         * takes it off and skips formatting; a null message gives empty text.
         */
        @JvmStatic
        fun v(t: Throwable) = log(Log.VERBOSE, t.message, arrayOf(t))
        @JvmStatic
        fun dev(message: String?, vararg args: Any?) = log(Log.VERBOSE, message, args)
        @JvmStatic
        fun d(message: String?, vararg args: Any?) = log(Log.DEBUG, message, args)
        @JvmStatic
        fun d(t: Throwable) = log(Log.DEBUG, t.message, arrayOf(t))
        @JvmStatic
        fun i(message: String?, vararg args: Any?) = log(Log.INFO, message, args)
        @JvmStatic
        fun i(t: Throwable) = log(Log.INFO, t.message, arrayOf(t))
        @JvmStatic
        fun w(message: String?, vararg args: Any?) = log(Log.WARN, message, args)
        @JvmStatic
        fun w(t: Throwable) = log(Log.WARN, t.message, arrayOf(t))
        @JvmStatic
        fun e(message: String?, vararg args: Any?) = log(Log.ERROR, message, args)
        @JvmStatic
        fun e(t: Throwable) = log(Log.ERROR, t.message, arrayOf(t))
        @JvmStatic
        fun a(message: String?, vararg args: Any?) = log(Log.ASSERT, message, args)

        private fun log(priority: Int, message: String?, args: Array<out Any?>) {
            if (!shouldLog(priority)) return
            // For example, d("%d of %d", 3, 5, ex) gives t = ex, format arguments [3, 5] and the
            // text "3 of 5".
            val t = args.lastOrNull() as? Throwable
            val formatArgs = if (t != null) args.copyOf(args.size - 1) else args
            val text = message ?: ""
            // With no arguments left the text is not formatted, so a literal % in it stays as it
            // is.
            val formatted = if (formatArgs.isEmpty()) text else try {
                String.format(text, *formatArgs)
            } catch (e: java.util.IllegalFormatException) {
                // A format that doesn't fit its arguments, such as "%d" with "x", throws, and the
                // text becomes "%d x" instead.
                text + " " + formatArgs.joinToString(" ")
            }
            for (tree in trees) {
                // The priority is checked again here, because shouldLog only shows that at least
                // one tree takes it.
                if (tree.isLoggable(priority)) tree.log(priority, TAG, formatted, t)
            }
        }
    }
}
