package fr.jalnovik.libarcade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Request;

/** Downloads downloadActivity.request. */
public class MyService extends Service implements FetchListener {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        downloadActivity.fetch.addListener(this);
        downloadActivity.fetch.enqueue(downloadActivity.request);
        return START_NOT_STICKY;
    }

    @Override
    public void onProgress(Request request, int progress, long downloaded, long total) {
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
        stopSelf();
    }
}
