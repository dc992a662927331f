/*
 * Serves one HTTP request per connection taken from the shared pool. run() waits on the pool's
 * monitor for a queued socket and closes the socket once serve() returns. serve() parses the
 * request line and any Range header, chooses album art or a file by path, and writes a header
 * through header() before the body. stopWorker() ends both an idle wait and a running file copy.
 */
package com.mi.umi.controlpoint.httpserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mi.umi.controlpoint.utils.AlbumArtLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * One server thread of the pool. It waits on the pool for a queued connection and serves the
 * phone's local music to the speaker: "/download<file path>" sends the file (from a "Range:
 * bytes=N-" offset when asked), "/downloadAudioImage/image?audioLocalId=..&audioLocalAlbumId=.."
 * the track's album art as JPEG.
 */
public class HttpServerWorker extends Thread {

    private final Context context;
    private final HttpServerThreadPool pool;
    private volatile boolean running = true;

    public HttpServerWorker(Context context, ThreadGroup group, HttpServerThreadPool pool) {
        super(group, "http-worker");
        this.context = context;
        this.pool = pool;
    }

    public void stopWorker() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            Socket socket;
            // The queue is checked and taken from under the pool's lock, so two workers cannot
            // take the same socket. wait() needs the lock held and gives it up while idle. The
            // interrupt from stopWorker() ends the wait and the thread.
            synchronized (pool) {
                try {
                    while (running && pool.isQueueEmpty()) pool.wait();
                } catch (InterruptedException e) {
                    return;
                }
                socket = pool.takeSocket();
            }
            if (socket != null) {
                pool.decrementPending();
                try {
                    serve(socket);
                } catch (IOException e) {
                    // the speaker closed the connection
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        // At end of stream readLine gives null, which String.valueOf turns into "null". Splitting
        // that yields one element, so the length check below returns without sending a reply.
        String[] request = String.valueOf(reader.readLine()).split(" ");
        long start = 0;
        for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
            // Matched case-insensitively, and substring(13) skips "range: bytes=". For "Range:
            // bytes=500-999" start becomes 500 and the end is ignored. For "bytes=-500" the part
            // before "-" is empty, so start stays 0.
            if (line.toLowerCase().startsWith("range: bytes=")) {
                String from = line.substring(13).split("-")[0].trim();
                if (!from.isEmpty()) start = Long.parseLong(from);
            }
        }
        OutputStream out = socket.getOutputStream();
        if (request.length < 2) return;
        boolean head = "HEAD".equals(request[0]);
        Uri uri = Uri.parse(request[1]);
        String path = uri.getPath();
        if (path != null && path.startsWith("/downloadAudioImage/")) {
            Bitmap art = AlbumArtLoader.loadAlbumArt(context, Long.parseLong(uri.getQueryParameter("audioLocalId")),
                    Long.parseLong(uri.getQueryParameter("audioLocalAlbumId")));
            if (art == null) {
                header(out, "404 Not Found", "text/plain", 0, -1, 0);
                return;
            }
            // The art is compressed to JPEG at quality 90 in memory first, so Content-Length is
            // known before the header is sent. A HEAD request gets the same header without the
            // bytes.
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            art.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            header(out, "200 OK", "image/jpeg", jpeg.size(), -1, 0);
            if (!head) jpeg.writeTo(out);
        } else if (path != null && path.startsWith("/download/")) {
            // Strips "/download" but keeps the slash, so "/download/sdcard/a.mp3" maps to the file
            // "/sdcard/a.mp3".
            File file = new File(path.substring("/download".length()));
            // An offset at or past the end of an existing file answers 416, and a missing file
            // answers 404.
            if (!file.isFile() || start >= file.length()) {
                header(out, file.isFile() ? "416 Range Not Satisfiable" : "404 Not Found", "text/plain", 0, -1, 0);
                return;
            }
            long length = file.length();
            // For a 1000-byte file with start 100 the reply is 206 with Content-Length 900 and
            // Content-Range bytes 100-999/1000. With start 0 it is 200 with the full length.
            header(out, start > 0 ? "206 Partial Content" : "200 OK", "application/octet-stream", length - start, start, length);
            if (head) return;
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                in.seek(start);
                byte[] buf = new byte[16384];
                // Copies in 16 KiB blocks and checks running on each block, so stopWorker() cuts a
                // long transfer short.
                for (int n; running && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally {
                in.close();
            }
        } else {
            header(out, "404 Not Found", "text/plain", 0, -1, 0);
        }
        out.flush();
    }

    /**
     * Content-Range is written only when start is above 0, and callers pass -1 for replies that
     * are not file ranges. Every reply advertises byte ranges and a closed connection.
     */
    private static void header(OutputStream out, String status, String type, long length, long start, long total) throws IOException {
        String h = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n"
                + (start > 0 ? "Content-Range: bytes " + start + "-" + (total - 1) + "/" + total + "\r\n" : "") + "\r\n";
        out.write(h.getBytes("UTF-8"));
    }
}
