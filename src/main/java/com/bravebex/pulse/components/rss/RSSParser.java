package com.bravebex.pulse.components.rss;

import android.net.Uri;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an RSS 2.0 channel (with the media, content and dc extensions) or an Atom feed into an
 * RSSFeed. A document that is neither gives IllegalArgumentException.
 */
public class RSSParser implements RSSParserSPI {
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"};

    @Override
    public RSSFeed parse(InputStream inputStream) {
        Document doc;
        try {
            doc = Jsoup.parse(inputStream, null, "", Parser.xmlParser());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        RSSFeed feed = new RSSFeed();
        Element channel = first(doc, "channel");
        if (channel != null) {
            for (Element c : channel.children()) {
                String name = c.tagName().toLowerCase(Locale.ROOT);
                if (name.equals("item")) feed.addItem(parseItem(c));
                else if (name.equals("image") && first(c, "url") != null) feed.setIcon(first(c, "url").text());
                else fillBase(feed, name, c);
            }
            return feed;
        }
        Element atom = first(doc, "feed");
        if (atom == null) throw new IllegalArgumentException("Neither an RSS channel nor an Atom feed");
        for (Element c : atom.children()) {
            String name = c.tagName().toLowerCase(Locale.ROOT);
            if (name.equals("entry")) feed.addItem(parseItem(c));
            else if (name.equals("icon") || name.equals("logo")) {
                if (feed.getIcon() == null) feed.setIcon(c.text());
            } else fillBase(feed, name, c);
        }
        return feed;
    }

    private static RSSItem parseItem(Element item) {
        RSSItem result = new RSSItem((byte) 3, (byte) 2);
        for (Element c : item.children()) {
            String name = c.tagName().toLowerCase(Locale.ROOT);
            switch (name) {
                case "content:encoded":
                case "content":
                    result.setContent(c.text());
                    break;
                case "author":
                case "dc:creator":
                    result.setAuthor(first(c, "name") != null ? first(c, "name").text() : c.text());
                    break;
                case "media:thumbnail":
                    result.addThumbnail(new MediaThumbnail(Uri.parse(c.attr("url")), toInt(c.attr("width"))));
                    break;
                case "media:content":
                case "media:group":
                    for (Element t : c.getElementsByTag("media:thumbnail"))
                        result.addThumbnail(new MediaThumbnail(Uri.parse(t.attr("url")), toInt(t.attr("width"))));
                    if (name.equals("media:content") && !c.attr("url").isEmpty())
                        result.setMediaContent(new MediaContent(Uri.parse(c.attr("url")), c.attr("type"), c.attr("medium")));
                    break;
                case "enclosure":
                    result.setEnclosure(new MediaEnclosure(c.attr("url").isEmpty() ? null : Uri.parse(c.attr("url")), c.attr("type")));
                    break;
                default:
                    fillBase(result, name, c);
            }
        }
        return result;
    }

    private static void fillBase(RSSBase base, String name, Element c) {
        switch (name) {
            case "title":
                base.setTitle(c.text());
                break;
            case "link":
                // RSS gives the link as text; Atom as href, where "alternate" (or no rel) is the page
                String href = c.hasAttr("href") ? c.attr("href") : c.text();
                String rel = c.attr("rel");
                if (!href.isEmpty() && (base.getLink() == null || rel.equals("alternate")) && (rel.isEmpty() || rel.equals("alternate")))
                    base.setLink(Uri.parse(href));
                break;
            case "description":
            case "summary":
            case "subtitle":
                base.setDescription(c.text());
                break;
            case "pubdate":
            case "dc:date":
            case "published":
            case "updated":
                if (base.getPubDate() == null || !name.equals("updated")) base.setPubDate(toDate(c.text()));
                break;
            case "category":
                base.addCategory(c.hasAttr("term") ? c.attr("term") : c.text());
                break;
            default:
                break;
        }
    }

    private static Element first(Element parent, String tag) {
        return parent.getElementsByTag(tag).first();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The date in the first format that reads it, or null. */
    private static Date toDate(String value) {
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value.trim());
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }
}
