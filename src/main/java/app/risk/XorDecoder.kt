/*
 * Stand-in that does not decode. The SDK's real decoder undoes the XOR that hides its own strings;
 * this one never does. It writes each code as four lowercase hex digits, joined, so the same array
 * always gives the same text, different arrays give different texts, an empty array gives "" and
 * the text is safe as a path, key, property or class name, command or regular expression.
 */
package app.risk

object XorDecoder {
    fun decode(b: IntArray): String = b.joinToString("") { "%04x".format(it) }

    fun dec(b: IntArray): String = decode(b)
}
