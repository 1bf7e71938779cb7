/* Stand-in for a string helper inside Xiaomi's billing library (its log lines). */
package a

object a_2 {
    @JvmStatic
    fun a(start: String) = StringBuilder(start)
}
