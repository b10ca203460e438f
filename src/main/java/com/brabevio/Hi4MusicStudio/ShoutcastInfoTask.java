/*
 * Runs off the main thread. The stream URL passed to execute picks the server; its /7.html page is
 * read whole into memory and handed to ShoutcastInfo.parse, and the result reaches the callback on
 * the main thread. A non-200 answer, an I/O error or any runtime failure ends in the shared empty
 * info, so a finished run never passes null to the callback.
 */
package com.brabevio.Hi4MusicStudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the stats of the Shoutcast server a stream's URL names, from its /7.html page; a server
 * that fails gives the empty info.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Callback callback;

    ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... locations) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(locations[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast servers answer browsers with the stats page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // A cancel stops the read early, but the bytes read so far are still parsed.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                page.write(buffer, 0, count);
            }
            in.close();
            // ISO-8859-1 maps every byte to exactly one char, so no page can fail to decode.
            return ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onShoutcastInfo(info);
    }
}
