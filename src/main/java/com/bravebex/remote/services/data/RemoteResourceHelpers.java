package com.bravebex.remote.services.data;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared helpers for requests to the remote video service.
 */
public class RemoteResourceHelpers {
    /**
     * Source of request ids. Scenes take nextId.incrementAndGet() for each request they post and
     * match the answers by the bundle's "requestId". The first id is 1, so it never equals the -1
     * that scenes use for "no request" nor the 0 of a bundle without an id.
     */
    public static final AtomicInteger nextId = new AtomicInteger(0);
}
