/*
 * Streams one HTTP resource into a local file per request on the IntentService worker thread. It
 * checks the response code and the content type against the request's rejected list, announces the
 * start, copies the body while sending throttled progress broadcasts, and reports success or
 * failure. Every answer copies all extras of the request so receivers can match it to what they
 * asked for; answer and answerIntent also serve the cache services for their replies.
 */
package com.gallerex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and answers with local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED or ERROR) that carry the request's extras back.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.gallerex.app.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500; ///< least time between two PROGRESS broadcasts

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String url = intent.getStringExtra("com.gallerex.app.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.gallerex.app.extra.TO_PATH"));
        try {
            // openConnection does not connect yet; getResponseCode below sends the request, which
            // is why the Accept header is set before it.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                String accept = intent.getStringExtra("com.gallerex.app.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Codes of 400 and up are errors; every code below 400 goes on to the download.
                if (code >= 400) {
                    answerError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                // "text/html; charset=utf-8" gives "text/html"
                String type = connection.getContentType();
                // A missing Content-Type header gives "", which is rejected only if the list holds
                // the empty string.
                String mime = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.gallerex.app.extra.UNACCEPTABLE_MIME_TYPES");
                // Checked before the output file is opened, so a rejected type or error code
                // leaves any existing file at TO_PATH untouched.
                if (unacceptable != null && unacceptable.contains(mime)) {
                    answerError(intent, "Unacceptable content type " + mime);
                    return;
                }
                answer(this, BROADCAST + "DOWNLOADING", intent);
                // getContentLengthLong returns -1 when the length is unknown, and that -1 is sent
                // as TOTAL_BYTES.
                long total = connection.getContentLengthLong(), done = 0, lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always sends PROGRESS;
                        // after that at most one goes out per 500 ms, e.g. chunks at 0, 200, 600
                        // and 900 ms after the first send updates at 0 and 600 ms.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            Intent progress = answerIntent(BROADCAST + "PROGRESS", intent);
                            progress.putExtra("com.gallerex.app.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.gallerex.app.extra.TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                }
            } finally {
                // Runs on every path, including the early error returns above.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, even one while connecting before the file was opened, deletes
            // whatever is at TO_PATH.
            file.delete();
            answerError(intent, e.toString());
            return;
        }
        // Sent only after the streams are closed and the connection released, so the file is
        // complete when receivers see it.
        answer(this, BROADCAST + "DOWNLOADED", intent);
    }

    private void answerError(Intent request, String message) {
        Intent error = answerIntent(BROADCAST + "ERROR", request);
        // The message is the HTTP status line, the rejected type or the exception text.
        error.putExtra("com.gallerex.app.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    /// returns a broadcast of the action which carries all extras of the request
    static Intent answerIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        // Lets receivers whose filter lists CATEGORY_DEFAULT match the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the whole extras bundle of the request, including FROM_URI and TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    /// sends a local broadcast of the action which carries all extras of the request
    static void answer(Context context, String action, Intent request) {
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(answerIntent(action, request));
    }
}
