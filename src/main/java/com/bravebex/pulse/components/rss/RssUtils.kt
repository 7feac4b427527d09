/*
 * Finds the RSS and Atom feeds behind a web page and turns each one into a TextSourceModel.
 * findAllRssFromHtml fetches the page (after stripping mobile host prefixes) and first tries to
 * read the response itself as a feed. If that fails, it scans the HTML for candidate feed links,
 * then fetches and parses each candidate in filterInvalidRssLinks. Parsing reads either an RSS
 * channel or an Atom feed element, and falls back to further fetches of the site page for a
 * missing title or description. The companion object builds article ids from links, using a lazily
 * created MD5 digest.
 */
package com.bravebex.pulse.components.rss

import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.FetchRequest
import com.bravebex.infrastructure.network.IFetcher
import com.bravebex.social.services.models.sources.TextSourceModel
import `in`.bravebex.social.data.SocialResources
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

/**
 * Every fetch in this class goes through this fetcher: the page, each candidate feed, and the
 * fallback title and description lookups.
 */
class RssUtils(private val fetcher: IFetcher) {

    companion object {
        private val TAG: String = RssUtils::class.java.simpleName

        /**
         * Sent as the User-Agent header on every fetch here; it is a var, but nothing shown
         * changes it.
         */
        private var USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/603.2.4 " +
                "(KHTML, like Gecko) Version/10.1.1 Safari/603.2.4"

        /**
         * The getter builds a new map on each read, so no request shares a map with another.
         */
        private val headers: Map<String, String>
            get() = hashMapOf("User-Agent" to USER_AGENT)

        /**
         * Only 2xx counts as success, so redirects and errors are treated as failures.
         */
        private fun isSuccessStatus(responseStatus: Int): Boolean = responseStatus in 200..299

        /**
         * Created on first read. If MD5 is unavailable the field stays null, every read tries
         * getInstance again, and ids fall back to hashCodeId.
         */
        private var md5: MessageDigest? = null
            get() {
                if (field == null) {
                    try {
                        field = MessageDigest.getInstance("MD5")
                    } catch (ignore: NoSuchAlgorithmException) {
                        // ignore
                    }

                }
                return field
            }


        fun generateNaiveArticleIdByLink(link: String): String {
            val cuttedLink = link
                .removePrefix("http://")
                .removePrefix("https://")
                .removePrefix("www.")
                .replaceAfter('#', "")
                .removeSuffix("#")

            // The hash is 32 hex characters from MD5, or a "noMd5_" string when no digest exists.
            val hash = md5?.let { hexMd5(cuttedLink, it) }
                    ?: hashCodeId(cuttedLink)
            return SocialResources.encodeResource(SocialResources.TYPE_ARTICLE, hash)
        }

        private fun hexMd5(input: String, digest: MessageDigest): String {
            val messageDigest = digest.digest(input.toByteArray(StandardCharsets.UTF_8))
            val md5Resource = StringBuilder()
            for (b in messageDigest) {
                // Masking with 0xFF and setting 0x100 always yields three hex digits, and
                // substring keeps the last two. So byte 0x0A gives "10a", then "0a", keeping the
                // leading zero.
                md5Resource.append(Integer.toHexString(b.toInt() and 0xFF or 0x100).substring(1, 3))
            }
            return md5Resource.toString()
        }

        private fun hashCodeId(input: String): String {
            // A negative hash keeps its sign as a letter: -1234 gives "noMd5_m1234".
            return "noMd5_" + Integer.toString(input.hashCode()).replace("-", "m")
        }
    }

    // Escapes ampersands that don't start an entity
    private val xmlEscape: (String) -> String = { text ->
        text.replace("&(?!#?\\w+;)".toRegex(), "&amp;")
    }


    fun findAllRssFromHtml(initialUrl: String): List<TextSourceModel> {
        // This call is outside the try, so a malformed initialUrl throws to the caller instead of
        // returning an empty list.
        val url = getDesktopVersionUrl(initialUrl)
        return try {
            val response = fetcher.fetch(FetchRequest("GET", url, null, headers))
            response.responseText.run {

                // A 2xx page that parses as a feed is returned alone. Otherwise, even for an error
                // status, the body is scanned as HTML for feed links.
                if (RssUtils.isSuccessStatus(response.responseStatus)) {
                    parseRssByUrl(url, this)?.let { listOf(it) } ?: getAllRssFromHtml(url, this)
                } else {
                    getAllRssFromHtml(url, this)
                }
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
            emptyList()
        }
    }

    fun getAllRssFromHtml(url: String, html: String): List<TextSourceModel> {
        return getAllRssLinksFromHtml(url, html).let {
            filterInvalidRssLinks(it)
        }
    }

    /**
     * Results keep the input order. Candidates with a non-2xx status or a body that is not a feed
     * are dropped silently. The candidate's title is only a fallback when the feed has none.
     */
    fun filterInvalidRssLinks(links: List<RssLinkWithTitle>): List<TextSourceModel> {
        val result: MutableList<TextSourceModel> = mutableListOf()
        links.forEach {
            // Fetches run one at a time, one per candidate. A candidate that fails to fetch is
            // logged and skipped.
            try {
                val response = fetcher.fetch(FetchRequest("GET", it.href, null, RssUtils.headers))
                if (RssUtils.isSuccessStatus(response.responseStatus)) {
                    val model = parseRssByUrl(it.href, response.responseText, it.title)
                    if (model != null) {
                        result.add(model)
                    }
                }
            } catch (ex: Exception) {
                HLog.e(TAG, ex)
            }
        }
        return result
    }


    fun getAllRssLinksFromHtml(pageUrl: String, html: String): List<RssLinkWithTitle> {
        // The set removes duplicates by href alone, and add keeps the first entry. So a link tag's
        // title wins over an anchor with the same href. The order of the returned list is not
        // defined.
        val result = HashSet<RssLinkWithTitle>()

        /**
         * html - instance of html document
         */

        val doc = Jsoup.parse(html)
        // Only <link> tags typed as RSS are matched here; Atom-typed link tags are not.
        val titledLinks = doc.select("link[type=application/rss+xml]")
        val rssLinks = titledLinks.map {
            val title = it.attr("title")
            var href = it.attr("href")

            if (href.startsWith("//")) {
                href = getProtocolHref(pageUrl, href)
            } else if (href.startsWith("/")) {
                href = getHostHref(pageUrl, href)
            } else if (!href.contains("://")) {
                href = runCatching { URL(URL(pageUrl), href).toString() }.getOrDefault(href)
            }

            RssLinkWithTitle(title, href)
        }
        result.addAll(rssLinks)

        // This matches any anchor whose href contains "rss", so many candidates are not feeds.
        // filterInvalidRssLinks checks them by fetching.
        val titledLinks2 = doc.select("a[href*=rss]")
        val rssLinks2 = titledLinks2.map {
            val title = it.attr("title")
            var href = it.attr("href")

            if (href.startsWith("//")) {
                href = getProtocolHref(pageUrl, href)
            } else if (href.startsWith("/")) {
                href = getHostHref(pageUrl, href)
            } else if (!href.contains("://")) {
                href = runCatching { URL(URL(pageUrl), href).toString() }.getOrDefault(href)
            }

            RssLinkWithTitle(title, href)
        }
        result.addAll(rssLinks2)

        return result.toList()
    }


    /**
     * Equality and hashCode use href only, so the same href with different titles is one set
     * element. toString and copy still include the title.
     */
    data class RssLinkWithTitle(val title: String, val href: String) {

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other?.javaClass != javaClass -> false
                else -> href == (other as RssLinkWithTitle).href
            }
        }

        override fun hashCode(): Int {
            return href.hashCode()
        }
    }

    fun parseRssByUrl(url: String, xml: String, title: String? = null): TextSourceModel? {
        return try {
            val rssXml = Jsoup.parse(xml, "", Parser.xmlParser())
            // RSS is tried first: a document with any channel element never reaches the Atom
            // branch. Any exception is logged and gives null.
            rssXml.select("channel").first()?.let {
                parseRssChannel(it, url, title)
            } ?: rssXml.select("feed").first()?.let {
                parseAtomChannel(it, url, title)
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
            null
        }
    }

    fun getDescriptionFromUrl(url: String): String? {
        // The fetch is outside the try, so network errors throw to the caller. When parsing
        // succeeds but no og:description meta exists, attr returns an empty string, not null.
        val response = fetcher.fetch(FetchRequest("GET", url, null, headers))
        if (isSuccessStatus(response.responseStatus)) {
            return try {
                val html = response.responseText
                Jsoup.parse(html)
                        .head()
                        .select("meta[property=og:description]")
                        .attr("content")
                        .toString()
            } catch (ex: Exception) {
                HLog.e(TAG, ex)
                null
            }

        }
        return null
    }

    fun getTitleFromUrl(url: String): String? {
        // Any failure gives null, including the fetch and a page with no title element, where
        // first() is null and text() throws.
        return try {
            val response = fetcher.fetch(FetchRequest("GET", url, null, headers))
            if (isSuccessStatus(response.responseStatus)) {
                val html = response.responseText
                Jsoup.parse(html)
                        .head()
                        .select("title")
                        .first()
                        .text()
            } else {
                null
            }
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Strips the "m." and "mobile." host prefixes to get the desktop version of the page
     */
    fun getDesktopVersionUrl(initialUrl: String): String {
        val url = URL(initialUrl)
        return (url.protocol + "://" + url.host.removePrefix("m.").removePrefix("mobile.") + (if (url.port != -1) ":" + url.port else "") + (url.path ?: "") + if (!url.query.isNullOrEmpty()) "?" + url.query else "")
    }

    fun getHostHref(initialUrl: String, path: String): String {
        try {
            val url = URL(initialUrl)
            // The authority keeps any port and user info from initialUrl. A malformed initialUrl
            // returns the path unchanged.
            return (url.protocol + "://" + url.authority + path)
        } catch (ex: MalformedURLException) {
            return (path)
        }
    }

    fun getProtocolHref(initialUrl: String, protocolRelativeHref: String): String {
        // Unlike getHostHref, a malformed initialUrl throws here.
        return (URL(initialUrl).protocol + ":" + protocolRelativeHref)
    }

    fun getMaxThumbnailUrl(thumbnails: List<MediaThumbnail>): String =
            thumbnails.maxByOrNull { it.width }?.url?.toString() ?: ""

    fun getIconFromRssItem(item: RSSItem): String {
        val images = cutImagesFromDescription(item.description
                ?: "").second

        // The order is: widest thumbnail, first description image, image media content, image
        // enclosure, then an empty string. An enclosure with a null url also ends as an empty
        // string.
        return item.thumbnails?.takeIf { it.isNotEmpty() }?.let {
            getMaxThumbnailUrl(it)
        } ?: images.firstOrNull()
        ?: item.mediaContent?.takeIf {
            it.medium.contains("image") || it.mimeType.contains("image")
        }?.let {
            it.url.toString()
        }
        ?: item.enclosure?.takeIf { it.mimeType.contains("image") }?.let {
            it.url?.toString() ?: ""
        } ?: ""
    }

    /**
     * Returns the body HTML with every img removed, plus the src values of those images. Images
     * without a src are removed but not listed, and feedburner images are removed but left out of
     * the list.
     */
    fun cutImagesFromDescription(text: String): Pair<String, List<String>> {
        val result = arrayListOf<String>()
        // A bare '&' is escaped before parsing, while entities stay as they are: "a & b" becomes
        // "a &amp; b".
        val description = Jsoup.parse(xmlEscape(text))
        val imgElements = description.select("img")
        imgElements
                .forEach {
                    if (!it.attr("src").isEmpty()) {
                        result.add(it.attr("src"))
                    }
                    it.remove()
                }

        return Pair(description.body().html(), result
                .filterNot { image -> image.contains("feeds.feedburner.com", ignoreCase = true) })
    }

    private fun parseRssChannel(channel: Element, rssUrl: String, rssTitle: String?): TextSourceModel {
        // Uses the text of the first <link>. Root-relative and scheme-relative values are resolved
        // against the feed URL, and any other value is kept as written. A missing or blank link
        // falls back to the feed URL.
        val url = channel.select("link").first()?.text()?.takeIf { it.isNotBlank() }?.run {
            when {
                startsWith("//") -> getProtocolHref(rssUrl, this)
                startsWith("/") -> getHostHref(rssUrl, this)
                else -> this
            }
        } ?: rssUrl

        // The title comes from the feed, then the caller's title, then a fetched page title, and
        // finally the URL. A network fetch happens only when the first two are missing or blank.
        val title = channel.select("title").first()?.text()?.takeIf { it.isNotBlank() }
                ?: rssTitle?.takeIf { it.isNotBlank() }
                ?: getTitleFromUrl(url)?.takeIf { it.isNotBlank() }
                ?: url

        // Unlike the title, an empty description element is kept as is. The page is fetched only
        // when the element is absent.
        val description = channel.select("description").first()?.text()
                ?: getDescriptionFromUrl(url)
                ?: ""

        // Uses the first url inside an image element, else "/favicon.ico" at the site's root.
        val image = channel.select("image").select("url")?.first()?.text()
                ?: getHostHref(url, "/favicon.ico")

        return TextSourceModel(url, title).apply {
            this.url = url
            this.image = image
            this.rssUrl = rssUrl
            this.description = description
        }
    }

    private fun parseAtomChannel(channel: Element, rssUrl: String, rssTitle: String?): TextSourceModel {
        // Elements.attr returns the href of the first matched link that has one, whatever its rel.
        // So a leading self link can become the site URL.
        val url = channel.select("link").attr("href")?.takeIf { it.isNotBlank() }?.run {
            when {
                startsWith("//") -> getProtocolHref(rssUrl, this)
                startsWith("/") -> getHostHref(rssUrl, this)
                else -> this
            }
        } ?: rssUrl

        val title = channel.select("title").first()?.text()?.takeIf { it.isNotBlank() }
                ?: rssTitle?.takeIf { it.isNotBlank() }
                ?: getTitleFromUrl(url)?.takeIf { it.isNotBlank() }
                ?: url

        val description = channel.select("subtitle").first()?.text()
                ?: getDescriptionFromUrl(url)
                ?: ""

        // Uses the feed's icon text, else "/favicon.ico" on the resolved site host.
        val image = channel.select("icon")?.first()?.text()
                ?: getHostHref(url, "/favicon.ico")

        return TextSourceModel(url, title).apply {
            this.url = url
            this.image = image
            this.rssUrl = rssUrl
            this.description = description
        }
    }


}
