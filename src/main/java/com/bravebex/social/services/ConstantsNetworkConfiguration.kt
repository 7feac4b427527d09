/*
 * Supplies the network root URL, read from SocialConstants on every access, through a shared
 * instance.
 */
package com.bravebex.social.services

import com.bravebex.infrastructure.network.INetworkConfiguration

import `in`.bravebex.social.data.SocialConstants

class ConstantsNetworkConfiguration : INetworkConfiguration {

    override val rootUrl: String
        get() = SocialConstants.getRootUrl()

    companion object {
        var instance = ConstantsNetworkConfiguration()
            private set
    }

}
