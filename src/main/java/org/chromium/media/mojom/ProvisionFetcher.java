/*
 * Declares a Mojo interface with one call, retrieve, which sends a default URL and a request
 * string and answers later through a callback instead of a return value.
 */
package org.chromium.media.mojom;

import org.chromium.mojo.bindings.Callbacks;
import org.chromium.mojo.bindings.Interface;

public interface ProvisionFetcher extends Interface {
    public static final Interface.Manager<ProvisionFetcher, Proxy> MANAGER =
            ProvisionFetcher_Internal.MANAGER;

    interface RetrieveResponse extends Callbacks.Callback2<Boolean, String> { }

    void retrieve(String defaultUrl, String request, RetrieveResponse callback);

    public interface Proxy extends ProvisionFetcher, Interface.Proxy { }
}
