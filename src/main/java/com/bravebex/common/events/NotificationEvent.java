/*
 * Event carrying one final message string for a notification.
 */
package com.bravebex.common.events;

import android.support.annotation.NonNull;

public class NotificationEvent {

    private final String message;

    public NotificationEvent(@NonNull String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
