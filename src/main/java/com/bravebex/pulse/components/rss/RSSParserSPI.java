/*
 * Contract for parser implementations that read an input stream into an RSSFeed.
 */
package com.bravebex.pulse.components.rss;

import java.io.InputStream;

public interface RSSParserSPI
{
    RSSFeed parse(InputStream inputStream);
}
