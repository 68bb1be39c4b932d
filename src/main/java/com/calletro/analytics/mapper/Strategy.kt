package com.calletro.analytics.mapper

/** What happens to unlisted events (of a configuration) or unlisted params (of a rule). */
enum class Strategy { allowUnlisted, warnUnlisted, blockUnlisted }
