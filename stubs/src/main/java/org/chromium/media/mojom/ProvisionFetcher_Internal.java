// Stand-in for Chromium's mojo-generated ProvisionFetcher_Internal, which holds the MANAGER of the
// in-tree ProvisionFetcher interface. No message pipe exists here, so the manager only names it.
package org.chromium.media.mojom;

import org.chromium.mojo.bindings.Interface;

class ProvisionFetcher_Internal {
    public static final Interface.Manager<ProvisionFetcher, ProvisionFetcher.Proxy> MANAGER =
            new Interface.Manager<ProvisionFetcher, ProvisionFetcher.Proxy>(
                    "media.mojom.ProvisionFetcher", 0);

    private ProvisionFetcher_Internal() {
    }
}
