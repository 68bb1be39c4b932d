package com.calletro.analytics.mapper

import java.util.regex.Matcher

interface IMatcher {
    /** True when the whole input matches. */
    fun matches(): Boolean

    /** The match replaced by [replacement], whose `$1`... take the capture groups. */
    fun replaceAll(replacement: String): String
}

/**
 * replaceAll needs a successful matches() first, since appendReplacement throws
 * IllegalStateException without a current match. Example: pattern "play_(\w+)", input "play_video"
 * and replacement "start $1" give "start video".
 */
class RegexMatcher(private val matcher: Matcher) : IMatcher {
    override fun matches(): Boolean = matcher.matches()

    // After matches() the match is the whole input: the result is the filled-in replacement.
    override fun replaceAll(replacement: String): String =
        StringBuffer().also { matcher.appendReplacement(it, replacement) }.toString()
}
