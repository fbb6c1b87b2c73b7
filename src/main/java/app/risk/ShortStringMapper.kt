/*
 * Turns any value, including null, into its string form, cut to at most 40 characters.
 */
package app.risk

private object ShortStringMapper : (Any?) -> String {
    override fun invoke(it: Any?): String = it.toString().take(40)
}
