// Stand-in for Chromium's mojo system layer (org.chromium.mojo.system.Handle): no message pipes
// exist here, so a handle is only a type that a Message's handle list can hold.
package org.chromium.mojo.system;

/** A mojo handle. The stand-in never creates one; Message handle lists stay empty. */
public interface Handle {
}
