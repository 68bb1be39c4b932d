/*
 * Signs params by delegating to APLoaderRequestsHelper.signRequestParams with the path and a null
 * third argument.
 */
package com.calletro.util.server

import com.calletro.loader.APLoaderRequestsHelper

class RequestSignerImpl : RequestSigner {
    override fun signParams(path: String, params: Map<String, String>): Map<String, String> =
        APLoaderRequestsHelper.signRequestParams(path, params, null)
}
