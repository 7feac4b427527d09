package com.bravebex.pulse.components.rss;

/**
 * A feed could not be loaded: the server answered with a non-2xx status (kept in status), or the
 * fetch or the parse failed (status 0, with the cause).
 */
public class RSSReaderException extends Exception {
    private final int status;

    public RSSReaderException(int status, String message) {
        super(message);
        this.status = status;
    }

    public RSSReaderException(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
    }

    public int getStatus() {
        return status;
    }
}
