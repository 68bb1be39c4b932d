package hashing

import java.security.MessageDigest

/**
 * Lower-case hex MD5 of the UTF-8 bytes.
 */
fun md5(value: String): String =
    MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
