/*
 * Event with no data; only its type matters to whoever receives it.
 */
package com.bravebex.common.events;

public class PermissionsRequestEvent {
    public PermissionsRequestEvent() {
    }
}
