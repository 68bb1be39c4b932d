/*
 * Gives the MD5 of a string by delegating to hashing.md5.
 */
package util

object HashUtil {
    fun md5(value: String) = hashing.md5(value)
}
