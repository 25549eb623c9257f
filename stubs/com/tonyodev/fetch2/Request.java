// Stand-in for com.tonyodev.fetch2 (not served): a download for Fetch, from a url into a file.
package com.tonyodev.fetch2;

import android.net.Uri;

import java.io.File;

public class Request {

    final String url;
    final File file;

    public Request(String url, Uri fileUri) {
        this.url = url;
        file = new File(fileUri.getPath());
    }

    public int getId() {
        return (url + file).hashCode();
    }

    public void setPriority(Priority priority) {
    }

    public void setNetworkType(NetworkType networkType) {
    }
}
