/*
 * Security context type that adds no members to FullFeaturedUserSecurityContext.
 */
package com.bravebex.social.services

class DigitsSecurityContext : FullFeaturedUserSecurityContext() {
}
