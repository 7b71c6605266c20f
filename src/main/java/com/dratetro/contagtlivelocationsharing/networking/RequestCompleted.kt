/*
 * API callbacks for either a successful typed reply or a failure with an optional parsed error,
 * code and message.
 */
package com.dratetro.contagtlivelocationsharing.networking

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel

internal abstract class RequestCompleted<T: ResponseModel> {
    abstract fun onRequestCompleted(response: T)
    abstract fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String)
}
