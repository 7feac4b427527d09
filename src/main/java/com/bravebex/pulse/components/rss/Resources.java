/*
 * Static helper that closes a resource, skipping null, and returns any IOException from close
 * instead of throwing it, else null.
 */
package com.bravebex.pulse.components.rss;

import java.io.Closeable;
import java.io.IOException;

final class Resources {

	private Resources() {
	}

	static IOException closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			return ioe;
		}

		return null;
	}

}
