/*
 * Event carrying a single Throwable in a public final field.
 */
package com.bravebex.common.events;

public class CrashlyticsEvent {
    public final Throwable exception;

    public CrashlyticsEvent(Throwable exception) {
        this.exception = exception;
    }
}
