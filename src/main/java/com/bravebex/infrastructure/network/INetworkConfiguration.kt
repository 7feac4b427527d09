/*
 * Exposes one read-only root URL string as network configuration.
 */
package com.bravebex.infrastructure.network

interface INetworkConfiguration {
    val rootUrl: String
}
