/*
 * Formats one byte as two lowercase hex digits, usable as a function value; byte 10 gives "0a".
 */
package app.risk

object ByteHexFormatter : (Byte) -> String {
    override fun invoke(b: Byte): String = "%02x".format(b)
}
