/*
 * Runs HTTP downloads one request at a time on the IntentService worker thread. Cancel requests
 * are recorded on the main thread in onStartCommand instead of waiting in the queue. Each download
 * intent carries its source URI, target path and request timestamp. onHandleIntent checks the
 * shared cancel map before starting, between chunks and after the copy, so a cancel that arrives
 * mid-transfer stops the download and removes the partial file. Each outcome goes out through
 * broadcast, which copies the request's extras onto the result so a receiver can tell which
 * download it concerns.
 */
package com.brabevio.Hi4MusicStudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one at a time, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR with the extras it was given. CANCEL is handled at once on the main thread:
 * it stops the running or queued download of that source requested before the cancel.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.example.Hi4MusicStudio.";

    // source URI -> time of its last cancel
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Recording the cancel here, before queuing, lets it take effect while an earlier download
        // of the same source is still running; a cancel without a timestamp uses the current time.
        if(intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if(fromUri != null) {
                cancelled.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued; onHandleIntent drops it because it carries an action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when a cancel for its URI is as recent or newer: with a cancel
     * at 1500, a request stamped 1000 stops, while one stamped 2000 goes ahead.
     */
    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelled.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null || intent.getAction() != null) {
            return; // only downloads are queued; CANCEL was handled in onStartCommand
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request without a timestamp gets 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        File file = new File(toPath);
        if(isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // An existing file counts as done without touching the network unless OVERWRITE is set.
        if(file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, such as 206 or 404, ends as ERROR.
            if(code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", "HTTP " + code + " for " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if(mimeType != null && refused != null) {
                // Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" is
                // matched as audio/mpeg, ignoring case.
                String baseType = mimeType.split(";")[0].trim();
                for(String type : refused) {
                    if(type.equalsIgnoreCase(baseType)) {
                        broadcast(intent, "ERROR", "Unacceptable MIME type " + baseType + " for " + fromUri);
                        return;
                    }
                }
            }
            broadcast(intent, "DOWNLOADING", null);
            // getContentLength gives -1 when the server sends no length, and receivers get that
            // value as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                byte[] buffer = new byte[16384];
                int count;
                while((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel discards at most the
                    // chunk in hand; the partial file is handled once the streams are closed.
                    if(isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per chunk of up to 16384 bytes, carrying the running
                    // byte count and the request's extras.
                    Intent progress = new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS");
                    progress.addCategory(Intent.CATEGORY_DEFAULT);
                    progress.putExtras(intent);
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            // Rechecked after the loop, because both a break and a cancel arriving after the last
            // chunk end up here; the partial file is deleted before CANCELLED is sent.
            if(isCancelled(fromUri, timestamp)) {
                file.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            // Any failure removes the target file, including one that already existed when
            // OVERWRITE was set.
            file.delete();
            broadcast(intent, "ERROR", "Unable to download " + fromUri + ": " + e.getMessage());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String result, String errorMessage)
    {
        // The action is the prefix plus the result name, so a DOWNLOADED result gets an action
        // ending in broadcast.DOWNLOADED.
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if(errorMessage != null) {
            broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
