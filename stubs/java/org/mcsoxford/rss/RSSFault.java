// Stand-in for android-rss's org.mcsoxford.rss.RSSFault (the library is not served): an
// unrecoverable error while fetching or parsing a feed (I/O failure, malformed XML or date).
package org.mcsoxford.rss;

public class RSSFault extends RuntimeException {
    public RSSFault(String message) {
        super(message);
    }

    public RSSFault(Throwable cause) {
        super(cause);
    }
}
