/*
 * Unchecked exception for a bad answer from a remote API; its four constructors pass the message
 * and cause straight to RuntimeException, so callers need not declare it.
 */
package com.bravebex.remote;

public class NotOpenedYoukuApiBadAnswerException extends RuntimeException{

    public NotOpenedYoukuApiBadAnswerException() {
    }

    public NotOpenedYoukuApiBadAnswerException(String detailMessage) {
        super(detailMessage);
    }

    public NotOpenedYoukuApiBadAnswerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotOpenedYoukuApiBadAnswerException(Throwable throwable) {
        super(throwable);
    }
}
