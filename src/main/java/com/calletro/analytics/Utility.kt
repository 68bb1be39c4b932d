package com.calletro.analytics

import com.calletro.identityservice.UUIDUtil
import com.calletro.session.SessionStorage
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil

object Utility {

    const val VERSION_KEY = "version"
    const val BUILD_NUMBER_KEY = "build_number"
    const val BUNDLE_ID_KEY = "bundle_id"
    const val LAYOUT_ID_KEY = "layout_id"
    const val ZAPP_PLATFORM = "zapp_platform"
    const val UUID_KEY = "uuid"
    const val SDK_VERSION_KEY = "sdk_version"
    const val QUICKBRICK_VERSION_KEY = "quickbrick_version"

    /**
     * Computed once on first access and reused for the life of the process, so these values are
     * never re-read after the first call.
     */
    private val constantKeys by lazy {
        mapOf(
            VERSION_KEY to OSUtil.getZappAppVersion(),
            BUILD_NUMBER_KEY to OSUtil.getAppVersionCode(AppContext.get()).toString(),
            BUNDLE_ID_KEY to OSUtil.getBundleId(),
            SDK_VERSION_KEY to AppData.getProperty("ZappSdkVersion"),
            QUICKBRICK_VERSION_KEY to AppData.getProperty("quick_brick_version")
        )
    }

    /**
        @params
        'layout_id' - current river id from the session, or the configured rivers configuration id
        'uuid' - device uuid from UUIDUtil
        'zapp_platform' - platform stored in the session
        'sdk_version' - Zapp SDK version
        'version' - version of the app
        'build_number' - version code of the app
        'bundle_id' - bundle id of the app
        'quickbrick_version' - quickbrick version
    **/
    @JvmStatic
    fun getGeneralParameters(): Map<String, String> {
        // Map addition lets the right-hand entries win, so per-call values override any constant
        // with the same key.
        return constantKeys + mapOf(
            UUID_KEY to UUIDUtil.getUUID(),
            LAYOUT_ID_KEY to getLayoutId(),
            ZAPP_PLATFORM to SessionStorage.get("platform")!!
        )

    }

    private fun getLayoutId(): String {
        // A session value takes precedence; the app property is used only when the session has no
        // river id.
        return SessionStorage.get("rivers_configuration_id") ?: AppData.getProperty(
            "riversConfigurationId"
        )
    }

}
