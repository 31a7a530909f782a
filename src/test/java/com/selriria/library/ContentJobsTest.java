/*
 * Drives the content screens the way a signed-in user would, then reads back what they show. Each
 * test signs in and starts RssReader, RssManager, TwitterSearch or About with an intent built by
 * screen(). It then checks the screen text, the HTML last handed to the WebView (read through
 * page()), the toasts, and the intents passed outside the app. Feed searches go through the menu's
 * search box. The row-reuse test writes a 30-item feed to a temporary file and scrolls the list.
 */
package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.About;
import com.selriria.library.activity.RssManager;
import com.selriria.library.activity.RssReader;
import com.selriria.library.activity.TwitterSearch;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** Content screens: RSS feeds, Twitter search, About and web pages. */
public class ContentJobsTest extends AppTest {
    /**
     * ContentRulesTest uses this feed too. Its three items (Road work, Park cleanup, Hydrant
     * flushing) are what the searches below count.
     */
    static final String FEED = "http://localhost:8765/feeds/news.xml";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; only the long feed file is
     * written here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts a screen with its extras as the app would, after signing in. */
    Intent screen(Class<?> cls, String... extras) {
        // The explicit intent targets the screen class directly, so no intent resolution is
        // involved.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Extras are read as key, value pairs, so their count must be even. With ("a", "b", "c")
        // the loop reaches k = 2 and extras[3] throws ArrayIndexOutOfBoundsException.
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    /** The page the WebView of the current screen was last given as data. */
    String page() {
        WebView web = host.current().findViewById(R.id.mWebView);
        // The shadow keeps the data string passed to loadData. Decoding it as URL-encoded UTF-8
        // lets the assertions match plain HTML.
        return URLDecoder.decode(shadowOf(web).getLastLoadData().data, StandardCharsets.UTF_8);
    }

    @Test
    public void rssReaderShowsFeedAndSearches() {
        signIn("jane", "secret");
        host.start(screen(RssReader.class, RssReader.URL, FEED, RssReader.TITLE, "City News"));
        String page = page();
        // The screen text begins with the TITLE extra.
        assertTrue(host.screenText(), host.screenText().startsWith("City News"));
        assertTrue(page, page.contains("<a href=\"http://localhost:8765/feeds/main-street.html\">Road work on Main Street</a>")
                && page.contains("<b>Monday</b>") && page.contains("Park cleanup") && page.contains("Hydrant flushing"));

        // Typing into the search box and sending its IME action submits the query. The upper-case
        // "MAPLE" still matches only Park cleanup, so matching ignores case.
        host.menu("search").type("search_src_text", "MAPLE").ime("search_src_text");
        page = page();
        assertTrue(page, page.contains("Park cleanup"));
        assertFalse(page, page.contains("Road work") || page.contains("Hydrant"));
        // The last toast reports the number of matches.
        assertEquals("1 results", host.toasts().get(host.toasts().size() - 1));
    }

    @Test
    public void rssManagerListsFeed() {
        signIn("jane", "secret");
        host.start(screen(RssManager.class, RssManager.URL, FEED, RssManager.TITLE, "City News"));
        String s = host.screenText();
        // The feed's pubDate is shown reformatted, as in "Tue Mar 05, 2024".
        assertTrue(s, s.contains("Road work on Main Street") && s.contains("Park cleanup") && s.contains("Tue Mar 05, 2024"));
        host.menu("search").type("search_src_text", "hydrant").ime("search_src_text");
        s = host.screenText();
        assertTrue(s, s.contains("Hydrant flushing") && !s.contains("Park cleanup") && host.toasts().contains("1 results"));
    }

    /** An item with no date is listed, and a reused row shows the fields of its new item. */
    @Test
    public void rssManagerRowsShowTheirOwnItemsFields() throws Exception {
        // Item 0 has no description and item 1 has no pubDate; items 2 to 29 have both.
        StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Long</title>");
        for (int i = 0; i < 30; i++)
            feed.append("<item><title>Item ").append(i).append("</title>")
                    .append(i == 0 ? "" : "<description>Text " + i + "</description>")
                    .append(i == 1 ? "" : "<pubDate>Mon, 04 Mar 2024 09:00:00 +0000</pubDate>").append("</item>");
        File f = tmp.newFile("long.xml");
        Files.writeString(f.toPath(), feed.append("</channel></rss>"));
        signIn("jane", "secret");
        host.start(screen(RssManager.class, RssManager.URL, f.toURI().toString(), RssManager.TITLE, "Long"));
        // Item 1 is still listed with its text, though it has no date.
        assertTrue(host.screenText(), host.screenText().contains("Item 1\nText 1\nItem 2"));
        ListView list = host.current().findViewById(android.R.id.list);
        // Two half-height scrolls move the list one screen down.
        for (int i = 0; i < 2; i++) { // the user scrolls a screen down: the first items' rows are reused
            list.scrollListBy(list.getHeight() / 2);
            host.settle();
        }
        for (int k = 0; k < list.getChildCount(); k++) {
            View row = list.getChildAt(k);
            // Every visible row must show its own item's text and date. For example, with first
            // visible position 5, child 0 must read "Text 5 Mon Mar 04, 2024". A reused row that
            // kept a hidden field from item 0 or 1 would show "(hidden)" and fail.
            assertEquals("Text " + (list.getFirstVisiblePosition() + k) + " Mon Mar 04, 2024",
                    shown(row, R.id.feed_item_description) + " " + shown(row, R.id.feed_item_pub_date));
        }
    }

    private static String shown(View row, int id) {
        TextView t = row.findViewById(id);
        // A field that is not VISIBLE reads as "(hidden)" rather than its stale text.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "(hidden)";
    }

    @Test
    public void twitterSearchShowsTweets() {
        signIn("jane", "secret");
        host.start(screen(TwitterSearch.class, TwitterSearch.SEARCH, "#roadwork", TwitterSearch.TITLE, "Road news"));
        String s = host.screenText();
        assertTrue(s, s.contains("Road news") && s.contains("City Works")
                && s.contains("Main St lanes reopen after #roadwork ahead of schedule")
                && s.contains("Pothole repair on Main St starts Monday #roadwork"));
        assertFalse(s, s.contains("Hydrant") || s.contains("No recent tweets."));
        // The newer tweet must come first on screen.
        assertTrue(s, s.indexOf("lanes reopen") < s.indexOf("Pothole repair")); // newest first
    }

    @Test
    public void aboutShowsSiteAndHandsMailToHost() {
        signIn("jane", "secret");
        host.start(screen(About.class));
        WebView web = host.current().findViewById(R.id.mWebView);
        assertTrue(host.screenText().startsWith("About"));
        assertEquals("http://fieldreports.example/", shadowOf(web).getLastLoadedUrl());
        // The flag sits in an array because the lambda may only capture an effectively final
        // variable. The JsResult calls that lambda once the alert is answered.
        boolean[] answered = {false}; // a page's alert is answered, so its script goes on
        shadowOf(web).getWebChromeClient().onJsAlert(web, "http://fieldreports.example/", "Hello", new JsResult(r -> answered[0] = true));
        assertTrue(answered[0]);

        // The mailto link goes out as an ACTION_VIEW intent, while About stays the current screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@fieldreports.example");
        host.settle();
        Intent mail = host.external().get(host.external().size() - 1);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@fieldreports.example", mail.getDataString());
        assertTrue(host.current() instanceof About);
    }
}
