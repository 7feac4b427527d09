/*
 * Subscriber hosted by HostService; returning true selects sticky registration on the event bus.
 */
package com.bravebex.common.services;

public interface IHostedHandler {
    boolean requireRegisterSticky();
}
