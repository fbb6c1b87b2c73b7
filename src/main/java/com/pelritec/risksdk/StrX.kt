/*
 * Stand-in that does not decode: hands each hidden string on to the XorDecoder stand-in.
 */
package com.pelritec.risksdk

import app.risk.XorDecoder

object StrX {
    fun dec(b: IntArray): String = XorDecoder.decode(b)
}
