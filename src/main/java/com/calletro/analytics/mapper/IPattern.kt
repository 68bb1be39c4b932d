/*
 * Patterns that mapper rules match events against; RegexPattern compiles once, then wraps each
 * input's matcher.
 */
package com.calletro.analytics.mapper

import java.util.regex.Pattern

interface IPattern {
    fun matcher(input: String): IMatcher
}

/** A rule's `regex`, a java.util.regex pattern. */
class RegexPattern(regex: String) : IPattern {
    /**
     * An invalid regex throws here, while the configuration is parsed.
     */
    private val pattern = Pattern.compile(regex)

    override fun matcher(input: String): IMatcher = RegexMatcher(pattern.matcher(input))
}
