/*
 * Compares host names by their trailing dot-separated labels. Each identity may fix how many
 * trailing labels must match (equalsLevel) or leave it open with ANY_LEVEL. When two identities
 * are compared, a fixed level on either side wins; if both are open, the smaller label count of
 * the two is used. The hash covers only the last two labels.
 */
package com.bravebex.pulse.services.data

class DomainIdentity(
    val domain: String,
    private val equalsLevel: Int = ANY_LEVEL
) {
    companion object {
        const val ANY_LEVEL = -1

        /**
         * Counts labels as dots plus one: "example.com" gives 2 and an empty string gives 1.
         */
        private fun domainLevelsCount(domain: String) = domain.count { it == '.' } + 1

        /**
         * The level equals the host's own label count, so "example.com" demands that exactly its
         * two trailing labels match.
         */
        fun fromBaseHost(host: String) = DomainIdentity(host, domainLevelsCount(host))

        private const val hashCodeLevel = 2 //hash by the last two levels, e.g. example.com
    }

    init {
        // A fixed level larger than the host's label count is rejected at construction.
        if (equalsLevel != ANY_LEVEL && domainLevelsCount(domain) < equalsLevel) {
            throw IllegalArgumentException("domain $domain has less levels than equalsLevel($equalsLevel)")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (javaClass != other?.javaClass)
            return false

        other as DomainIdentity

        // Two identities with different fixed levels are never equal.
        if (equalsLevel != other.equalsLevel
            && equalsLevel != ANY_LEVEL
            && other.equalsLevel != ANY_LEVEL
        ) return false

        // Example: fromBaseHost("example.com") (level 2) against
        // DomainIdentity("news.example.com") (ANY_LEVEL) uses level 2, so both reduce to
        // "example.com" and are equal.
        val equalsLevel =
            when {
                equalsLevel != ANY_LEVEL -> equalsLevel
                other.equalsLevel != ANY_LEVEL -> other.equalsLevel
                else -> minOf(domainLevelsCount(domain), domainLevelsCount(other.domain))
            }

        return subDomain(equalsLevel) == other.subDomain(equalsLevel)
    }

    override fun hashCode(): Int {
        return subDomain(hashCodeLevel).hashCode()
    }

    private fun subDomain(level: Int): String {
        val startIndexOfConcreteLevel = startIndexOfLevel(level)

        return domain.substring(startIndexOfConcreteLevel)
    }

    /**
     * Dots are collected from the end. For "a.example.com" the list is [9, 1]: level 1 starts at
     * 10 ("com"), level 2 at 2 ("example.com"), and level 3 has no dot, giving 0 and the whole
     * host.
     */
    private fun startIndexOfLevel(level: Int): Int {
        val indicesOfDots = mutableListOf<Int>()
        for (index in  domain.length - 1 downTo 0) {
            if (domain[index] == '.') {
                indicesOfDots += index
            }
        }
        val dotBeforeLevelIndex = if ((level - 1) in indicesOfDots.indices) indicesOfDots[level - 1] else -1

        return dotBeforeLevelIndex + 1
    }
}
