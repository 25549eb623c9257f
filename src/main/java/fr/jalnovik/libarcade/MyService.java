/*
 * Runs the one download that downloadActivity sets up in its static fetch and request, and steers
 * it with start intents. A plain start makes this service the listener and enqueues the request.
 * Action "left" switches between pause and resume, and "right" cancels. Progress and failure go
 * back as local "FileDownloaded" broadcasts. Completion, failure or cancel each remove
 * notification 888 and stop the service.
 */
package fr.jalnovik.libarcade;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Request;

/** Downloads downloadActivity.request; "left" pauses (again: resumes), "right" cancels. */
public class MyService extends Service implements FetchListener {

    /**
     * Says whether the last "left" paused. It starts false, so the first "left" pauses, and it
     * lasts only as long as this service instance.
     */
    private boolean paused;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Fetch fetch = downloadActivity.fetch;
        int id = downloadActivity.request.getId();
        if ("left".equals(intent.getAction())) {
            paused = !paused;
            if (paused) {
                fetch.pause(id);
            } else {
                fetch.resume(id);
            }
        } else if ("right".equals(intent.getAction())) {
            fetch.cancel(id);
            finish();
        } else {
            // The listener is added before enqueue, so reports that come as soon as the download
            // starts still reach it. Each plain start calls addListener again.
            fetch.addListener(this);
            fetch.enqueue(downloadActivity.request);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onProgress(Request request, int progress, long downloaded, long total) {
        // The extras are the percent done under the key "progressss", the total bytes as
        // fileLength and the bytes written so far as current.
        send(new Intent("FileDownloaded").putExtra("progressss", progress)
                .putExtra("fileLength", total).putExtra("current", downloaded));
    }

    @Override
    public void onCompleted(Request request) {
        finish();
    }

    @Override
    public void onError(Request request, Throwable throwable) {
        send(new Intent("FileDownloaded").putExtra("fail", true));
        finish();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void finish() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(888);
        stopSelf();
    }
}
