/*
 * Gives the bridge single-line Base64 of payload text, and the tests build expected values with
 * this same encoding.
 */
package com.torridor.wx369499c8a9c4c19e

import android.util.Base64

/** Encodes a payload for the mini program bridge: Base64 of its UTF-8 bytes on one line. */
object PayloadCodec {
    fun encode(payload: String): String = Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
}
