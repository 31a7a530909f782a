// Stand-in for android-rss's org.mcsoxford.rss.RSSReader (the library is not served): fetches a
// feed with java.net.URL (http, https, file), following redirects, and parses RSS 2.0 with the
// platform XmlPullParser.
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSReader implements Closeable {
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final int MAX_REDIRECTS = 5;
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "EEE, d MMM yyyy"};

    /** Loads and parses the feed; a non-200 HTTP answer is an RSSReaderException. */
    public RSSFeed load(String uri) throws RSSReaderException {
        try {
            URL url = new URL(uri);
            URLConnection conn = url.openConnection();
            for (int hops = 0; conn instanceof HttpURLConnection; hops++) {
                HttpURLConnection http = (HttpURLConnection) conn;
                http.setInstanceFollowRedirects(false);
                int status = http.getResponseCode();
                String location = http.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null && hops < MAX_REDIRECTS) {
                    http.disconnect();
                    url = new URL(url, location);
                    conn = url.openConnection();
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    http.disconnect();
                    throw new RSSReaderException(status, "Invalid HTTP status code " + status + " for " + url);
                }
                break;
            }
            InputStream in = conn.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RSSFault(e);
        } catch (XmlPullParserException e) {
            throw new RSSFault(e);
        }
    }

    /** Nothing stays open between loads. */
    @Override
    public void close() {
    }

    private static RSSFeed parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        // Only item elements are gathered. Channel-level title, link, description and categories,
        // which android-rss's RSSFeed also exposes, are skipped here, as are each item's
        // categories and media thumbnails.
        RSSFeed feed = new RSSFeed();
        RSSItem item = null;
        int itemDepth = 0;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String ns = parser.getNamespace();
                if (item == null && ns.isEmpty() && name.equals("item")) {
                    item = new RSSItem();
                    itemDepth = parser.getDepth();
                } else if (item != null && parser.getDepth() == itemDepth + 1) {
                    if (CONTENT_NS.equals(ns) && name.equals("encoded")) {
                        item.setContent(readText(parser));
                    } else if (ns.isEmpty() && name.equals("title")) {
                        item.setTitle(readText(parser));
                    } else if (ns.isEmpty() && name.equals("description")) {
                        item.setDescription(readText(parser));
                    } else if (ns.isEmpty() && name.equals("link")) {
                        item.setLink(Uri.parse(readText(parser).trim()));
                    } else if (ns.isEmpty() && name.equals("pubDate")) {
                        item.setPubDate(parseDate(readText(parser).trim()));
                    }
                }
            } else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth) {
                feed.addItem(item);
                item = null;
            }
        }
        return feed;
    }

    /** The text (CDATA included) of the current element and its descendants. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        StringBuilder sb = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new RSSFault("Unexpected end of document");
            }
        }
        return sb.toString();
    }

    /**
     * Each pattern is tried in turn, and a date is accepted only when the pattern consumes the
     * whole text, so anything trailing makes it fail. android-rss instead parses pubDate with a
     * single RFC 822 pattern and throws RSSFault when that fails.
     */
    private static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            ParsePosition pos = new ParsePosition(0);
            Date date = new SimpleDateFormat(format, Locale.US).parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        throw new RSSFault("Unparseable date: " + text);
    }
}
