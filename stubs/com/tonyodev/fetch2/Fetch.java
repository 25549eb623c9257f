// Stand-in for com.tonyodev.fetch2 (not served): a small HTTP downloader with the members the app calls.
package com.tonyodev.fetch2;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;

public class Fetch {

    private final ExecutorService executor;
    private final List<FetchListener> listeners = new ArrayList<>();
    private final Set<Integer> paused = ConcurrentHashMap.newKeySet(), cancelled = ConcurrentHashMap.newKeySet();

    private Fetch(FetchConfiguration configuration) {
        executor = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit);
    }

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    public void addListener(FetchListener listener) {
        listeners.add(listener);
    }

    public void enqueue(Request request) {
        executor.execute(() -> download(request));
    }

    public void pause(int id) {
        paused.add(id);
    }

    public void resume(int id) {
        paused.remove(id);
    }

    public void cancel(int id) {
        cancelled.add(id);
        paused.remove(id);
    }

    private void download(Request request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong(), downloaded = 0;
            int progress = -2, id = request.getId();
            request.file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(request.file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // This stub only holds the reading thread between chunks and tells no
                    // listener, while the library's FetchListener gets onPaused and onResumed.
                    while (paused.contains(id)) {
                        Thread.sleep(50);
                    }
                    // Here a cancel returns, keeps the partial file and calls no listener, unlike
                    // the library, whose FetchListener gets onCancelled.
                    if (cancelled.contains(id)) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    int now = total > 0 ? (int) (downloaded * 100 / total) : -1;
                    if (now != progress) {
                        progress = now;
                        for (FetchListener listener : listeners) {
                            listener.onProgress(request, now, downloaded, total);
                        }
                    }
                }
            }
            listeners.forEach(listener -> listener.onCompleted(request));
        } catch (IOException | InterruptedException e) {
            listeners.forEach(listener -> listener.onError(request, e));
        }
    }
}
