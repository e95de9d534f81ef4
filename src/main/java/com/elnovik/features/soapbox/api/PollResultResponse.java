/*
 * Response body for a poll result: the poll, plus vote counts keyed by string.
 */
package com.elnovik.features.soapbox.api;

import com.elnovik.connection.BaseResponse;
import com.elnovik.features.soapbox.SoapboxPoll;

import java.util.HashMap;

public class PollResultResponse extends BaseResponse {
    public SoapboxPoll poll;
    public HashMap<String, Integer> votes;
}
