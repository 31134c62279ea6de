/*
 * Visits a list of URLs one after another on a background thread, showing a modal alert while it
 * works and building a running status text with one entry per URL. start2 launches run, which
 * walks urls by index and calls connect for each non-null entry. connect opens an HTTP connection,
 * requires response 200, and records "OK" when the reported length is positive, otherwise "false".
 * The static coming flag is true while connect runs, and run only advances when it is false. Once
 * the index reaches the array length, run shows the collected status and then returns to the
 * screen that was showing before.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class HttpSender implements Runnable {
    public Display display;
    private String lastStatus = "";
    private String sendStatus = "";
    public String[] urls = null;
    public String[] urls_name = null;
    public String url_now = null;
    public static boolean coming = false;

    public HttpSender(String[] urls, String[] names, Display display) {
        this.urls_name = names;
        this.urls = urls;
        this.display = display;
    }

    public final void start2() {
        new Thread(this).start();
    }

    @Override // java.lang.Runnable
    public final synchronized void run() {
        Alert msg = new Alert("HTTP CONNECT");
        // A timeout of -2 is Alert.FOREVER, so the alert stays up until the code replaces it.
        msg.setTimeout(-2);
        // Saved so the final setCurrent can hand control back to this screen after the closing
        // alert.
        Displayable previous = this.display.getCurrent();
        this.display.setCurrent(msg);
        coming = false;
        boolean sending = true;
        int index = 0;
        // waits while a connection is in progress, then moves to the next URL
        while (sending) {
            if (!coming) {
                try {
                    // When index equals urls.length this access throws; the empty outer catch
                    // swallows it and the length check below then ends the loop.
                    if (this.urls[index] != null) {
                        try {
                            this.url_now = this.urls[index];
                            System.out.println(new StringBuffer().append("http connect:").append(this.url_now).toString());
                            // The name and colon are written before connect, so connect's result
                            // lands right after them, e.g. "\nsite:OK".
                            this.sendStatus = new StringBuffer().append(this.sendStatus).append("\n").append(this.urls_name[index]).append(":").toString();
                            connect(this.url_now);
                            msg.setString(new StringBuffer().append("now sending:").append(this.urls_name[index]).append("\n").append(this.sendStatus).toString());
                            System.gc();
                        } catch (Exception e) {
                            // lastStatus is still "false" from connect's first line, so a failed
                            // entry reads like "site:false-java.io.IOException: HTTP response
                            // code: 404".
                            this.sendStatus = new StringBuffer().append(this.sendStatus).append(this.lastStatus).append("-").append(e).toString();
                            coming = false;
                            System.out.println(new StringBuffer().append("http connect fail:").append(this.url_now).toString());
                        }
                    }
                } catch (Exception e) {
                }
                // index runs from 0 up to and including urls.length; only at that last value does
                // the loop stop.
                if (index == this.urls.length) {
                    sending = false;
                } else {
                    index++;
                }
            }
        }
        // sendStatus begins with a newline, so each entry appears on its own line after "sending
        // end".
        msg.setString(new StringBuffer().append("sending end").append(this.sendStatus).toString());
        // Shows the summary alert and then returns to the screen saved at the start.
        this.display.setCurrent(msg, previous);
    }

    public final void connect(String url) throws IOException {
        // The status counts as failure unless a positive content length is seen below.
        this.lastStatus = "false";
        coming = true;
        HttpConnection c = null;
        InputStream is = null;
        try {
            c = (HttpConnection) Connector.open(url);
            int rc = c.getResponseCode();
            // Any code other than 200 leaves by exception, so sendStatus is not extended here;
            // run's catch adds the text instead.
            if (rc != 200) {
                throw new IOException(new StringBuffer().append("HTTP response code: ").append(rc).toString());
            }
            is = c.openInputStream();
            c.getType();
            // HttpConnection reports -1 when the length is unknown, so a 200 reply without a
            // length still records "false".
            int len = (int) c.getLength();
            if (len > 0) {
                this.lastStatus = "OK";
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            if (is != null) {
                is.close();
            }
            if (c != null) {
                c.close();
            }
        }
        this.sendStatus = new StringBuffer().append(this.sendStatus).append(this.lastStatus).toString();
        // Clearing the flag lets run's loop move on to the next URL.
        coming = false;
    }
}
