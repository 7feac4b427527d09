/*
 * Holds base hosts as DomainIdentity values with fixed levels. Lookups wrap a URL's host in an
 * ANY_LEVEL identity, so the listed entry's level decides the match and subdomains of a listed
 * host are found.
 */
package com.bravebex.pulse.services.data

import java.net.MalformedURLException
import java.net.URL

/**
 * The given set is used as is, not copied, so add, remove and clear also change the caller's set.
 */
class ReadabilitySkiplist(private val domains: HashSet<DomainIdentity>) {
    constructor(domains: Iterable<String>) : this(
        HashSet(domains.map { DomainIdentity.fromBaseHost(it) })
    )

    @Throws(MalformedURLException::class)
    fun containsDomainOf(url: String): Boolean {
        return containsDomainOf(URL(url))
    }

    fun containsDomainOf(url: URL): Boolean {
        return contains(DomainIdentity(url.host))
    }

    fun contains(domain: DomainIdentity): Boolean {
        return domains.contains(domain)
    }

    fun isEmpty() = domains.isEmpty()

    fun add(domains: Iterable<String>) {
        // Entries are matched through DomainIdentity's equals and hashCode, so removing
        // "example.com" also drops an entry added as "example.com".
        this.domains += domains.map { DomainIdentity.fromBaseHost(it) }
    }

    fun remove(domains: Iterable<String>) {
        this.domains -= domains.map { DomainIdentity.fromBaseHost(it) }
    }

    fun clear() {
        domains.clear()
    }
}
