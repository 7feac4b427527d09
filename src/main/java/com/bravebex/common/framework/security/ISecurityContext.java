/*
 * Declares one check for whether the caller holds a named credential.
 */
package com.bravebex.common.framework.security;

public interface ISecurityContext {
    boolean hasCredential(String credential);
}
