/*
 * Runs HTTP requests off the calling thread and hands each result, as a WebResponse, to one
 * optional listener. Every send overload starts a new Thread that calls executeRequest.
 * executeRequest checks Preferences for network access, picks the action type, then runs an
 * AsyncTask whose doInBackground builds the connection through openConnection, adds custom
 * headers, writes the body and reads the reply into text. onPostExecute passes that result to
 * notifyListener. The actionType, keepLineBreaks and listener fields are shared by every request
 * made through one instance, so setListener and setActionType take effect only for requests
 * started after they are called.
 */
package sollerix.lib.net;

import sollerix.lib.settings.Preferences;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class WebClient {
    /**
     * None means the type is inferred from the parameters on the next request; Json and Form both
     * POST with their matching Content-Type.
     */
    public enum ActionType { None, Json, Form }

    public interface ResponseListener { void onResponse(WebResponse response); }

    /**
     * When true, a newline follows each line read from the response; otherwise lines are joined
     * directly, because readLine drops line terminators.
     */
    private boolean keepLineBreaks;
    private ActionType actionType = ActionType.None;
    private ResponseListener listener;

    public WebClient() { }

    public WebClient(boolean keepLineBreaks) { this.keepLineBreaks = keepLineBreaks; }

    public void setActionType(ActionType value) { actionType = value; }

    public void setListener(ResponseListener listener) { this.listener = listener; }

    /**
     * Defaults to no custom headers, a 30 second read timeout and empty parameters.
     */
    public void send(final String url) { send(url, null, 30); }

    public void send(final String url, final int timeoutSeconds) { send(url, null, timeoutSeconds); }

    public void send(final String url, final RequestHeaders headers, final int timeoutSeconds) {
        new Thread(new Runnable() { @Override public void run() { executeRequest(url, headers, timeoutSeconds, ""); } }).start();
    }

    public void send(final String url, final RequestHeaders headers, final String parameters) { send(url, headers, 30, parameters); }

    public void send(final String url, final RequestHeaders headers, final int timeoutSeconds, final String parameters) {
        new Thread(new Runnable() { @Override public void run() { executeRequest(url, headers, timeoutSeconds, parameters); } }).start();
    }

    /**
     * Can be called directly, but the I/O still runs in an AsyncTask, so the result only arrives
     * through the listener. The timeout argument is the read timeout; the connect timeout comes
     * from Preferences.
     */
    public void executeRequest(final String url, final RequestHeaders headers, final int timeoutSeconds, final String parameters) {
        // Without network access from Preferences, the listener is notified at once on the current
        // thread with NoConnection and an empty body, and no connection is opened.
        if (!Preferences.getInstance().canUseNetwork()) {
            notifyListener(new WebResponse(WebResponse.StatusCodeType.NoConnection, ""));
            return;
        }

        // A non-empty body starting with '{' is taken as Json; anything else, including empty or
        // null parameters, is Form. The result is stored back in the field, so later requests on
        // this client reuse it instead of inferring again.
        if (actionType == ActionType.None) { actionType = (parameters != null && parameters.length() > 0 && parameters.startsWith("{") ? ActionType.Json : ActionType.Form); }
        // Copied to a final local so the background task reads the type fixed for this request.
        final ActionType cpyActionType = actionType;
        new AsyncTask<Void, Void, WebResponse>() {
            @Override protected WebResponse doInBackground(Void... v) {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                int resCode = 0;
                String text;

                try {
                    connection = WebClient.openConnection(new URL(url), Preferences.getInstance().getConnectionTimeOut(), timeoutSeconds, cpyActionType);
                    // openConnection swallows its own exceptions and returns null. fromCode(0)
                    // maps that to Unknown, because Unknown is declared before NoConnection, which
                    // shares code 0.
                    if (connection == null) { return new WebResponse(WebResponse.StatusCodeType.fromCode(0), ""); }

                    // Inserting custom headers
                    if (headers != null) {
                        for (HttpHeader h : headers.getHeaders()) {
                            connection.addRequestProperty(h.getName(), h.getValue());
                        }
                    }

                    // Sending Json or Form data
                    if (cpyActionType != ActionType.None) {
                        // Headers are added before this point because getOutputStream opens the
                        // connection, and request properties can no longer be set after that.
                        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                        wr.write(parameters);
                        wr.close();
                    }

                    // Reading response
                    connection.connect();
                    // Captured before the body is read so the catch blocks below can still report
                    // the real status.
                    resCode = connection.getResponseCode();

                    StringBuilder sb = new StringBuilder();
                    InputStream is = connection.getInputStream();
                    if (is != null) {
                        InputStreamReader isr = new InputStreamReader(is);
                        if (isr != null) {
                            reader = new BufferedReader(isr);
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                                if (keepLineBreaks) { sb.append("\n"); }
                            }
                            isr.close();
                        }
                        is.close();
                    }

                    text = sb.toString();
                    // A status missing from StatusCodeType, such as 304, becomes Unknown; -1 from
                    // a reply that is not valid HTTP becomes Error.
                    return new WebResponse(WebResponse.StatusCodeType.fromCode(resCode), text);
                } catch (MalformedURLException ex) {
                    // Thrown by new URL before any connection exists, so no status code is
                    // available.
                    return new WebResponse(WebResponse.StatusCodeType.InvalidUrl, ex.getMessage());
                } catch (IOException iex) {
                    // For example, a 404 reply makes getInputStream throw, so the response is
                    // NotFound with the exception message as its body instead of the server's
                    // text.
                    return new WebResponse(WebResponse.StatusCodeType.fromCode(resCode), iex.getMessage());
                } catch (Exception ex) {
                    return new WebResponse(WebResponse.StatusCodeType.fromCode(resCode), ex.getMessage());
                } finally {
                    if (reader != null) { try { reader.close(); } catch (IOException ignored) { } }
                    // Runs on every return path, including after an exception, so the connection
                    // is always released once opened.
                    if (connection != null) { connection.disconnect(); }
                }
            }

            // This delivery goes through AsyncTask's post-execute callback, not the thread that
            // performed the request.
            @Override protected void onPostExecute(WebResponse response) { deliver(response); }

            private void deliver(WebResponse response) { notifyListener(response); }
        }.execute(null, null, null);
    }

    /**
     * With no listener set, the result is dropped.
     */
    private void notifyListener(WebResponse response) { if (listener != null) { listener.onResponse(response); } }

    /**
     * Configures the connection but does not connect it: caches are off, output is enabled, and
     * timeouts are converted from seconds to milliseconds, so 30 becomes 30000. Any exception,
     * such as a non-HTTP URL failing the cast, returns null.
     */
    public static HttpURLConnection openConnection(URL url, int connectTimeoutSeconds, int readTimeoutSeconds, ActionType actionType) {
        try {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // setFollowRedirects is static, so it turns off redirects for every HttpURLConnection
            // created afterward in the process, not just this one; a redirect reply then surfaces
            // as its own status, for example Found for 302.
            HttpURLConnection.setFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setConnectTimeout(connectTimeoutSeconds * 1000);
            connection.setReadTimeout(readTimeoutSeconds * 1000);
            connection.setRequestProperty("Accept-Encoding", "utf-8");

            if (actionType == ActionType.Form) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
            } else if (actionType == ActionType.Json) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
            } else { connection.setRequestMethod("GET"); }

            return connection;
        } catch (Exception ex) { return null; }
    }

    /**
     * Decodes %XX escapes and '+' as UTF-8, so "a%20b+c" becomes "a b c"; returns an empty string
     * if UTF-8 is unsupported.
     */
    public static String urlDecode(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            value = "";
        }

        return value;
    }
}
