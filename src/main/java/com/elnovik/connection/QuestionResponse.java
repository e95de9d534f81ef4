/*
 * Reply to question calls: the question and its answers, from which createAnswer picks the new
 * one.
 */
package com.elnovik.connection;

import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxQuestion;

import java.util.List;

public class QuestionResponse extends BaseResponse {
    public SoapboxQuestion question;
    public List<SoapboxAnswer> answers;
}
