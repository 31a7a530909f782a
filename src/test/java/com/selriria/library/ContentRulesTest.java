/*
 * Checks the rules behind the content screens. About's WebViewClient sends mailto, tel, geo,
 * Twitter and Google Maps links out of the app as ACTION_VIEW intents, and loads the site's own
 * links in place. RssReader searches arrive as ACTION_SEARCH intents, PDF links open in the Google
 * Docs viewer, and an empty Twitter search shows its message. Back on the forgot-password page
 * first steps back through the WebView's history.
 */
package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.About;
import com.selriria.library.activity.Login;
import com.selriria.library.activity.RssReader;
import com.selriria.library.activity.TwitterSearch;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules of the content screens: which links leave the app, the feed search, empty results. */
public class ContentRulesTest extends AppTest {

    private WebView web() {
        return host.current().findViewById(R.id.mWebView);
    }

    private Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** Searches the feed as the search box does; returns the page then shown. */
    private String search(String text) {
        // The query arrives as the search box would deliver it: RssReader started with
        // ACTION_SEARCH and SearchManager.QUERY. The page read back is the last one loaded.
        host.start(intent(RssReader.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
        return URLDecoder.decode(shadowOf(web()).getLastLoadData().data, StandardCharsets.UTF_8);
    }

    @Test
    public void onlyMailPhoneMapAndTwitterLinksLeaveTheApp() {
        signIn("jane", "secret");
        host.start(intent(About.class));
        WebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both http and https, with or without www, count as Twitter links.
        String[] out = {"mailto:info@fieldreports.example", "tel:5551234", "geo:33.45,-112.07",
                "https://twitter.com/cityworks", "http://www.twitter.com/cityworks", "https://maps.google.com/?q=Main+St"};
        for (String link : out) {
            // A true result means the app handled the link. The WebView keeps the site it loaded,
            // which the check below confirms.
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            host.settle();
            Intent last = host.external().get(host.external().size() - 1);
            assertEquals(Intent.ACTION_VIEW, last.getAction());
            assertEquals(link, last.getDataString());
        }
        assertEquals("http://fieldreports.example/", shadowOf(web).getLastLoadedUrl());

        // The site's own link also returns true, but it is loaded in the WebView and adds no
        // external intent. The count stays at one per link above.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://fieldreports.example/contact"));
        host.settle();
        assertEquals(out.length, host.external().size());
        assertEquals("http://fieldreports.example/contact", shadowOf(web).getLastLoadedUrl());
        assertTrue(host.current() instanceof About);
    }

    @Test
    public void feedSearchMatchesTitleOrTextAndPdfLinksOpenInDocsViewer() {
        signIn("jane", "secret");
        host.start(intent(RssReader.class).putExtra(RssReader.URL, ContentJobsTest.FEED));
        // Mixed case still matches, and the words occur only in Hydrant flushing's text.
        String page = search("north SIDE"); // in the text only
        assertTrue(page, page.contains("Hydrant flushing") && !page.contains("Park cleanup"));
        // With no match the page holds no item div, and the toast reads "0 results".
        assertFalse(search("snow").contains("<div"));
        assertEquals("0 results", host.toasts().get(host.toasts().size() - 1));
        // A blank query matches all three items.
        page = search(" ");
        assertTrue(page, page.contains("Road work") && page.contains("Park cleanup") && page.contains("Hydrant"));
        assertEquals("3 results", host.toasts().get(host.toasts().size() - 1));

        WebView web = web();
        // A PDF link is loaded through the docs viewer, with its URL appended as it stands.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/feeds/park-cleanup.pdf");
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://localhost:8765/feeds/park-cleanup.pdf",
                shadowOf(web).getLastLoadedUrl());
        // Any other link is loaded unchanged.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/feeds/hydrants.html");
        assertEquals("http://localhost:8765/feeds/hydrants.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void twitterSearchWithoutMatchesSaysNoRecentTweets() {
        signIn("jane", "secret");
        host.start(intent(TwitterSearch.class).putExtra(TwitterSearch.SEARCH, "snowplow"));
        String s = host.screenText();
        assertTrue(s, s.contains("No recent tweets.") && !s.contains("City Works"));
    }

    @Test
    public void webPageBackGoesBackThroughThePageFirst() {
        grantPermissions();
        host.start(Login.class);
        host.tap("forgot");
        // The shadow WebView records no history on its own, so each loaded URL is pushed by hand.
        // onPageFinished is what makes the back button visible.
        WebView web = web(); // as a real WebView: pages shown join its history
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        web.loadUrl("http://localhost:8765/AppOrder/pendingUser/confirm");
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        host.settle();
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.back).getVisibility());
        // The first back steps back to forgot_password inside the WebView; only the second leaves
        // for Login.
        host.back();
        assertEquals("http://localhost:8765/AppOrder/pendingUser/forgot_password",
                web.copyBackForwardList().getCurrentItem().getUrl());
        host.back();
        assertTrue(host.current() instanceof Login);
    }
}
