// Stand-in for com.tonyodev.fetch2 (not served): what Fetch tells, on the download's thread.
package com.tonyodev.fetch2;

public interface FetchListener {
    void onProgress(Request request, int progress, long downloaded, long total);

    void onCompleted(Request request);

    void onError(Request request, Throwable throwable);
}
