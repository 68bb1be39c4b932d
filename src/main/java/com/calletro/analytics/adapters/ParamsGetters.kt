package com.calletro.analytics.adapters

object ParamsGetters {
    fun getInt(params: Map<String, Any?>?, key: String): Int? {
        if (params == null) return null

        val value = params[key]
        // A numeric string is parsed as Double then truncated, so "3.9" gives 3; a non-numeric
        // string throws NumberFormatException.
        return when (value) {
            is String -> value.toDouble().toInt()
            is Number -> value.toInt()
            else -> null
        }
    }

    fun getLong(params: Map<String, Any?>?, key: String): Long? {
        if (params == null) return null

        val value = params[key]
        return when (value) {
            // A whole number string is read exactly; only a fraction goes through Double.
            is String -> value.toLongOrNull() ?: value.toDouble().toLong()
            is Number -> value.toLong()
            else -> null
        }
    }
}
