package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.About;
import com.selriria.library.activity.RssManager;
import com.selriria.library.activity.RssReader;
import com.selriria.library.activity.TwitterSearch;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 12: content screens (job F45): RSS feeds, Twitter search, About and web pages. */
public class ContentJobsTest extends AppTest {
    static final String FEED = "http://localhost:8765/feeds/news.xml";

    /** Starts a screen with its extras as the app would, after signing in. */
    Intent screen(Class<?> cls, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    /** The page the WebView of the current screen was last given as data. */
    String page() {
        WebView web = host.current().findViewById(R.id.mWebView);
        return URLDecoder.decode(shadowOf(web).getLastLoadData().data, StandardCharsets.UTF_8);
    }

    @Test
    public void rssReaderShowsFeedAndSearches() {
        signIn("jane", "secret");
        host.start(screen(RssReader.class, RssReader.URL, FEED, RssReader.TITLE, "City News"));
        String page = page();
        assertTrue(host.screenText(), host.screenText().startsWith("City News"));
        assertTrue(page, page.contains("<a href=\"http://localhost:8765/feeds/main-street.html\">Road work on Main Street</a>")
                && page.contains("<b>Monday</b>") && page.contains("Park cleanup") && page.contains("Hydrant flushing"));

        host.menu("search").type("search_src_text", "MAPLE").ime("search_src_text");
        page = page();
        assertTrue(page, page.contains("Park cleanup"));
        assertFalse(page, page.contains("Road work") || page.contains("Hydrant"));
        assertEquals("1 results", host.toasts().get(host.toasts().size() - 1));
    }

    @Test
    public void rssManagerListsFeed() {
        signIn("jane", "secret");
        host.start(screen(RssManager.class, RssManager.URL, FEED, RssManager.TITLE, "City News"));
        String s = host.screenText();
        assertTrue(s, s.contains("Road work on Main Street") && s.contains("Park cleanup") && s.contains("Tue Mar 05, 2024"));
        host.menu("search").type("search_src_text", "hydrant").ime("search_src_text");
        s = host.screenText();
        assertTrue(s, s.contains("Hydrant flushing") && !s.contains("Park cleanup") && host.toasts().contains("1 results"));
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
        assertTrue(s, s.indexOf("lanes reopen") < s.indexOf("Pothole repair")); // newest first
    }

    @Test
    public void aboutShowsSiteAndHandsMailToHost() {
        signIn("jane", "secret");
        host.start(screen(About.class));
        WebView web = host.current().findViewById(R.id.mWebView);
        assertTrue(host.screenText().startsWith("About"));
        assertEquals("http://fieldreports.example/", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@fieldreports.example");
        host.settle();
        Intent mail = host.external().get(host.external().size() - 1);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@fieldreports.example", mail.getDataString());
        assertTrue(host.current() instanceof About);
    }
}
