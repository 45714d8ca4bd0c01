/*
 * Runs HTTP GET and POST requests through HttpURLConnection and hands each outcome to a
 * ResultListener as an HttpResult. get and post choose the thread. On the main thread they start
 * an AsyncHTTPTask that calls doGet or doPost in the background and delivers the result in
 * onPostExecute. On any other thread they call doGet or doPost directly and notify the listener
 * before returning. Both request methods read the body through streamToString and turn any
 * exception into a CLIENT_INTERNAL_ERROR result, so the listener gets a result object instead of
 * an exception.
 */
package com.daltario.datausage.net;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

public class HttpUtil {

    /**
     * Picks the Content-Type header that doPost sends; any value other than CSV or JSON falls
     * through to TSV.
     */
    public enum DataFormat { CSV, JSON, TSV }

    /**
     * Called once per request with its outcome: on the main thread, via onPostExecute, when the
     * request was started there, and otherwise on the thread that called get or post.
     */
    public interface ResultListener {
        void onResultReceived(HttpResult result);
    }

    private static final String TAG = "3gw.HttpUtil";

    private static final String USERNAME = "admin";
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    private static final String CONTENT_TYPE_CSV = "text/csv; charset=utf-8";
    private static final String CONTENT_TYPE_TEXT_TSV = "text/tsv; charset=utf-8";
    private static final String CONTENT_TYPE_JSON = "application/json";

    private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";
    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";

    public static class HttpResult {
        /**
         * Both codes lie above the 100-599 HTTP range, so they can't clash with a real server
         * status; isErrorCode treats both as failures.
         */
        static final int CLIENT_INTERNAL_ERROR = 666;
        static final int CLIENT_RESPONSE_BAD_FORMAT_ERROR = 667;
        public boolean ok;
        public int statusCode;
        public String statusMsg;
        public String content;
        public String contentType;

        public HttpResult(int statusCode, String statusMsg, String content, String contentType) {
            this.statusCode = statusCode;
            this.ok = !isErrorCode(statusCode);
            this.statusMsg = statusMsg == null ? "" : statusMsg;
            // Without content, contentType is dropped as well: new HttpResult(200, "OK", null,
            // "text/csv") ends with content and contentType both "", while ok is still true.
            if (content != null) {
                this.content = content;
                this.contentType = contentType == null ? "" : contentType;
            }
            else {
                this.contentType = this.content = "";
            }
        }

        public HttpResult(int statusCode, String statusMsg) {
            this(statusCode, statusMsg, null, null);
        }

        public HttpResult(int statusCode) {
            this(statusCode, null);
        }

        public String toString() {
            return String.format(
                "<Result ok: %s, statusCode: %s, statusMsg: \"%s\", contentType: \"%s\", content: \"%s\">",
                ok, statusCode, statusMsg, contentType, content);
        }

        /**
         * Only 4xx and 5xx codes and the two client codes count as errors, so 204 or 302 give ok
         * true and 404 or 503 give ok false.
         */
        private boolean isErrorCode(int code) {
            return (code == CLIENT_INTERNAL_ERROR) || (code == CLIENT_RESPONSE_BAD_FORMAT_ERROR) || (400 <= code && code <= 599);
        }

    }

    public static void get(String url, final ResultListener listener) {
        // Looper.myLooper() is null on a thread without a looper, so only the main thread takes
        // the AsyncTask path; Android raises NetworkOnMainThreadException for network calls made
        // on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncHTTPTask(listener, url, null, null, false).execute();
        }
        else {
            HttpResult result = doGet(url);
            if (listener != null) {
                listener.onResultReceived(result);
            }
        }
    }

    private static HttpResult doGet(String url) {
        HttpResult result;
        HttpURLConnection urlConnection = null;
        try {
            URL requestURL = new URL(url);
            urlConnection = (HttpURLConnection) requestURL.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            // For a 4xx or 5xx response getInputStream throws, so such replies end in the catch
            // block as CLIENT_INTERNAL_ERROR rather than as a result carrying the server's status
            // code.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String content = streamToString(in);
            in.close();

            // The content type is set to JSON without reading the response header, unlike doPost,
            // which copies the server's value.
            result = new HttpResult(
                urlConnection.getResponseCode(),
                "OK",
                content,
                CONTENT_TYPE_JSON
            );

        } catch (Exception e) {
            e.printStackTrace();
            result = new HttpResult(
                HttpResult.CLIENT_INTERNAL_ERROR,
                String.format("Can't GET %s", url)
            );
        } finally{
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    public static void post(String url, String content, DataFormat contentFormat, final ResultListener listener) {
        post(url, content, contentFormat, false, listener);
    }

    public static void post(String url, String content, DataFormat contentFormat, boolean gzip, final ResultListener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncHTTPTask(listener, url, content, contentFormat, gzip).execute();
        }
        else {
            HttpResult result = doPost(url, content, contentFormat, gzip);
            if (listener != null) {
                listener.onResultReceived(result);
            }
        }
    }

    /**
     * Produces an Authorization value: "basic " plus the Base64 of "user:password". NO_WRAP keeps
     * it on one line, since Base64.DEFAULT inserts line breaks that a header value can't hold.
     */
    @NonNull
    private static String buildBasicCredentials() {
        String rawCredentials = String.format("%s:%s", USERNAME, PASSWORD);
        return "basic " + Base64.encodeToString(rawCredentials.getBytes(), Base64.NO_WRAP);
    }

    @NonNull
    private static HttpResult doPost(String url, String content, DataFormat contentFormat, boolean gzip) {
        HttpResult result;
        HttpURLConnection urlConnection = null;
        try {
            URL postURL = new URL(url);
            urlConnection = (HttpURLConnection) postURL.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            String contentType;
            switch (contentFormat) {
                case CSV:
                    contentType = CONTENT_TYPE_CSV; break;
                case JSON:
                    contentType = CONTENT_TYPE_JSON; break;
                default:
                    contentType = CONTENT_TYPE_TEXT_TSV;
            }
            urlConnection.setRequestProperty(CONTENT_TYPE_HEADER_NAME, contentType);

            // Headers must be set before connect(), because HttpURLConnection rejects
            // setRequestProperty once connected.
            if (gzip) {
                urlConnection.setRequestProperty("Content-Encoding", "gzip");
            }

            urlConnection.connect();

            // Encoded as UTF-8 to match the charset declared in the CSV and TSV content types.
            byte[] contentBytes = content.getBytes(Charset.forName("UTF-8"));

            OutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            if (gzip) {
                out = new GZIPOutputStream(out);
            }
            out.write(contentBytes, 0, contentBytes.length);
            out.flush();
            // close() writes the gzip trailer, so it has to happen before the response is read, or
            // the body sent is incomplete.
            out.close();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String response = streamToString(in);
            in.close();

            // getContentType may return null, which HttpResult turns into "".
            result = new HttpResult(urlConnection.getResponseCode(), "OK", response, urlConnection.getContentType());

        } catch (Exception e) {
            e.printStackTrace();
            result = new HttpResult(
                HttpResult.CLIENT_INTERNAL_ERROR,
                String.format("Can't POST %s", url)
            );
        } finally{
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    @NonNull
    private static String streamToString(InputStream in) throws IOException, UnsupportedEncodingException{
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append("\n");
        }
        br.close();

        return sb.toString();
    }

    /**
     * Holds one request's arguments for the background thread; a null content means GET, which is
     * how get() creates it.
     */
    static class AsyncHTTPTask extends AsyncTask<Void, Void, HttpResult> {
        final ResultListener listener;
        final String url;
        final String content;
        final DataFormat contentFormat;
        final boolean gzip;

        AsyncHTTPTask(ResultListener listener, String url, String content, DataFormat contentFormat, boolean gzip) {
            this.listener = listener;
            this.url = url;
            this.content = content;
            this.contentFormat = contentFormat;
            this.gzip = gzip;
        }

        @Override
        protected HttpResult doInBackground(Void... params) {
            return (content == null) ? doGet(url) : doPost(url, content, contentFormat, gzip);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            if (listener != null) {
                listener.onResultReceived(result);
            }
        }
    }

}
