/*
 * Formats one byte as two lowercase hex digits, usable as a function value; byte -1 gives "ff".
 */
package app.risk

object HexByteFormatter : (Byte) -> String {
    override fun invoke(b: Byte): String = "%02x".format(b)
}
