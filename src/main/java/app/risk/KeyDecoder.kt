/*
 * Stand-in that does not decode: hands each hidden string on to the XorDecoder stand-in.
 */
package app.risk

object KeyDecoder {
    fun mask(b: IntArray): String = XorDecoder.decode(b)
}
