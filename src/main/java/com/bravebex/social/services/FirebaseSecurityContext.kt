/*
 * Security context that grants exactly the four credentials of its parent, with no changes.
 */
package com.bravebex.social.services

class FirebaseSecurityContext : FullFeaturedUserSecurityContext()
