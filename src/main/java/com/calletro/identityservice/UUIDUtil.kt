package com.calletro.identityservice

import android.content.Context
import com.calletro.util.AppContext
import java.util.UUID

/**
 * A random UUID made at the first call after install, then kept in SharedPreferences.
 */
object UUIDUtil {
    private const val PREFERENCES = "identity_service"
    private const val KEY_UUID = "uuid"

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun getUUID(context: Context = AppContext.get()): String {
        // Synchronized, so two first calls cannot each make and store a different UUID. apply
        // writes later, but the next read already sees the value.
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getString(KEY_UUID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_UUID, it).apply() }
    }
}
