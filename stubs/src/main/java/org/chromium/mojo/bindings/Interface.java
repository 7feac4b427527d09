// Stand-in for Chromium's mojo Java bindings (org.chromium.mojo.bindings): the base type of
// generated mojo interfaces, their proxies and their managers. No message pipe exists here, so a
// manager only names the interface.
package org.chromium.mojo.bindings;

/** Base of every mojo interface. */
public interface Interface {

    /** The caller-side view of a remote implementation. */
    interface Proxy extends Interface {
    }

    /** Describes one mojo interface: its fully qualified mojom name and its version. */
    class Manager<I extends Interface, P extends Proxy> {
        private final String name;
        private final int version;

        public Manager(String name, int version) {
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public int getVersion() {
            return version;
        }
    }
}
