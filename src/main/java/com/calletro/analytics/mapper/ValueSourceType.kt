package com.calletro.analytics.mapper

/** Source types of a param rule's `source`, written `<prefix>/<key>`. */
enum class ValueSourceType {
    analyticsCustomProperties, ctx;

    /**
     * The prefix is the constant's name itself, so "ctx/userId" reads key userId from ctx.
     */
    val prefix: String
        get() = name
}
