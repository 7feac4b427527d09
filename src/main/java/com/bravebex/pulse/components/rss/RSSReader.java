package com.bravebex.pulse.components.rss;

import com.bravebex.infrastructure.network.FetchRequest;
import com.bravebex.infrastructure.network.FetchResponse;
import com.bravebex.infrastructure.network.IFetcher;
import com.bravebex.social.services.NoCertificateCheckFetcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads a feed: fetches the URL and hands the body to the parser.
 */
public class RSSReader {
    private final IFetcher fetcher;
    private final RSSParserSPI parser;

    public RSSReader() {
        this(NoCertificateCheckFetcher.Companion.getInstance(), new RSSParser());
    }

    public RSSReader(IFetcher fetcher, RSSParserSPI parser) {
        this.fetcher = fetcher;
        this.parser = parser;
    }

    public RSSFeed load(String uri) throws RSSReaderException {
        FetchResponse response;
        try {
            response = fetcher.fetch(new FetchRequest("GET", uri, null, null));
        } catch (Exception e) {
            throw new RSSReaderException("Cannot fetch " + uri, e);
        }
        if (response.getResponseStatus() / 100 != 2) {
            throw new RSSReaderException(response.getResponseStatus(), "Feed " + uri + " answered " + response.getResponseStatus());
        }
        InputStream stream = new ByteArrayInputStream(response.getResponseText().getBytes(StandardCharsets.UTF_8));
        try {
            return parser.parse(stream);
        } catch (RuntimeException e) {
            throw new RSSReaderException("Cannot parse " + uri, e);
        } finally {
            Resources.closeQuietly(stream);
        }
    }
}
