// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads this plug-in and is served by
// no registry: only the members that the plug-in calls, with JavaScript's meaning.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import kotlin.text.split as splitOn

open class UTSObject

open class UTSJSONObject

annotation class JsonNotNull

/** A function that the page hands in; it takes any arguments. */
abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

object Math {
    fun pow(x: Number, y: Number): Number = java.lang.Math.pow(x.toDouble(), y.toDouble())
    fun sqrt(x: Number): Number = kotlin.math.sqrt(x.toDouble())
}

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

class UTSRegExp(pattern: String, flags: String) {
    val regex = Regex(pattern)
    // Only the g flag is read here, so i leaves matching case-sensitive, whereas a JavaScript
    // RegExp with i ignores case.
    val global = flags.contains("g")
}

/** The first match, or each one with the g flag; $1..$9 stand for the groups. */
fun String.replace(regExp: UTSRegExp, replacement: String): String {
    val matcher = regExp.regex.toPattern().matcher(this)
    return if (regExp.global) matcher.replaceAll(replacement) else matcher.replaceFirst(replacement)
}

/**
 * The replacement is inserted literally here, while JavaScript's replaceAll still expands patterns
 * such as $& in it.
 */
fun String.replaceAll(search: String, replacement: String): String = replace(search, replacement, false)

fun String.split(separator: String): List<String> = splitOn(separator)

private val handler = Handler(Looper.getMainLooper())
private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

fun setTimeout(callback: () -> Unit, delay: Number): Number = startTimer(callback, delay, false)

fun setInterval(callback: () -> Unit, delay: Number): Number = startTimer(callback, delay, true)

fun clearInterval(id: Number) {
    timers.remove(id.toInt())?.let { handler.removeCallbacks(it) }
}

private fun startTimer(callback: () -> Unit, delay: Number, repeat: Boolean): Number {
    val id = ++lastTimerId
    val task = object : Runnable {
        override fun run() {
            if (repeat) handler.postDelayed(this, delay.toLong()) else timers.remove(id)
            callback()
        }
    }
    timers[id] = task
    handler.postDelayed(task, delay.toLong())
    return id
}
