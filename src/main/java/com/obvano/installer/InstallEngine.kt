package com.obvano.installer

/**
 * Lowercase, two digits per byte; the 0xff mask keeps negative bytes from sign-extending.
 */
private fun hex(bytes: ByteArray): String =
    bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
