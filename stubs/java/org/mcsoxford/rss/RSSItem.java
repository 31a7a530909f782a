// Stand-in for android-rss's org.mcsoxford.rss.RSSItem (the library is not served): one <item>
// of an RSS 2.0 feed. Description and content:encoded keep their HTML; pubDate is RFC 822.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

public class RSSItem {
    private String title;
    private String description;
    private String content;
    private Uri link;
    private Date pubDate;

    RSSItem() {
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /** The item's content:encoded, or null. */
    public String getContent() {
        return content;
    }

    void setContent(String content) {
        this.content = content;
    }

    public Uri getLink() {
        return link;
    }

    void setLink(Uri link) {
        this.link = link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    @Override
    public String toString() {
        return title;
    }
}
