/*
 * Formats a pair as key=value, e.g. ("a", "1") gives a=1, without escaping.
 */
package app.asdk

object QueryPairFormatter : (Pair<String, String>) -> String {
    override fun invoke(pair: Pair<String, String>): String = "${pair.first}=${pair.second}"
}
