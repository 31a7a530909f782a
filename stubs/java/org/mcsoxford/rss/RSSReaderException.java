// Stand-in for android-rss's org.mcsoxford.rss.RSSReaderException (the library is not served):
// the feed server answered with an HTTP status other than 200.
package org.mcsoxford.rss;

public class RSSReaderException extends Exception {
    private final int status;

    public RSSReaderException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
