/*
 * Abstraction for reading the current time in milliseconds.
 */
package im.xinda.youdu.utils

interface TimeSource {
    fun getTimeMillis(): Long
}
