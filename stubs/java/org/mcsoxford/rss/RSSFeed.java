// Stand-in for android-rss's org.mcsoxford.rss.RSSFeed (the library is not served): a parsed
// RSS 2.0 channel, here its items in document order.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {
    private final List<RSSItem> items = new ArrayList<RSSItem>();

    RSSFeed() {
    }

    void addItem(RSSItem item) {
        items.add(item);
    }

    public List<RSSItem> getItems() {
        return items;
    }
}
