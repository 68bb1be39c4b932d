/*
 * Reads a key as a nested map or a string, giving null otherwise.
 */
package app.player

internal fun <V> getMap(map: Map<String, V>, key: String): Map<String, Any>? {
    return map[key] as? Map<String, Any>
}

internal fun <V> getString(map: Map<String, V>, key: String): String? {
    return map[key] as? String
}
