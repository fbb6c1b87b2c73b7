/*
 * Stand-in that does not decode: hands each hidden string on to the XorDecoder stand-in.
 */
package app.risk

object StringDecoder {
    fun decode(b: IntArray): String = XorDecoder.decode(b)
}
