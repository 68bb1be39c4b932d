package com.calletro.util.server

import okhttp3.Headers
import java.net.HttpURLConnection

/**
 * What ConnectionManager.doGetFullResponse hands back: the status code, the body text and the
 * response headers.
 */
class FullResponse(val code: Int, val body: String?, val headers: Headers)

/**
 * OkHttp header lookup ignores case, so "etag" or "Etag" also match.
 */
fun FullResponse.getEtag(): String? = headers["ETag"]

fun FullResponse.isNonModified(): Boolean = code == HttpURLConnection.HTTP_NOT_MODIFIED
