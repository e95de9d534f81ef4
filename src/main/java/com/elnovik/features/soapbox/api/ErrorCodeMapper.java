/*
 * Rx map step that reads a response's error text and sets its errorCode from a fixed set of
 * matches. A response with no error text passes through untouched, and the same object is always
 * returned, so it fits into a map() chain without changing the stream type.
 */
package com.elnovik.features.soapbox.api;

import android.text.TextUtils;

import com.elnovik.connection.BaseResponse;
import com.elnovik.utilities.Constants;

import io.reactivex.functions.Function;

/**
 * When server returned an application-specific error,
 * convert it to the corresponding error code
 */
public class ErrorCodeMapper<T extends BaseResponse> implements Function<T, T> {
    @Override
    public T apply(T response) throws Exception {
        if (!TextUtils.isEmpty(response.error)) {
            String error = response.error;

            // This is a prefix match, so any server text that begins with this phrase counts; the
            // bad-words checks below need the whole string to be equal.
            if (error.startsWith("Poll is still open for votes")) {
                response.errorCode = Constants.Errors.ERROR_POLL_STILL_OPEN;
            } else if (error.equals("Title contains bad words")
                    || error.equals("One of the options contains bad words")
                    || error.equals("Body contains bad words")) {
                response.errorCode = Constants.Errors.ERROR_BAD_WORDS;
            } else if (error.contains("duplicate key value") ||
                    error.contains("Can't vote twice")) {
                response.errorCode = Constants.Errors.ERROR_CANNOT_VOTE_TWICE;
            } else {
                // Any non-empty error not matched above still gets a code, so callers can tell it
                // apart from success.
                response.errorCode = Constants.Errors.ERROR_UNKNOWN;
            }
        }
        return response;
    }
}
