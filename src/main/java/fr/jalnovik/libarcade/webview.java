/*
 * Shows a web page in an AdvancedWebView with a banner ad and turns downloads started by the page
 * into system DownloadManager jobs. onCreate reads the "text" and "url" extras, titles the action
 * bar with the name and loads the url, with this activity registered as the web view's listener.
 * onDownloadRequested picks the roms or roms2 folder on external storage, drops a suggested
 * filename that resolves outside that folder, and enqueues the download with a visible
 * notification. The page start, finish, error and external request callbacks do nothing.
 */
package fr.jalnovik.libarcade;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class webview extends AppCompatActivity implements AdvancedWebView.Listener {

    private AdvancedWebView mWebView;
    /**
     * Id that DownloadManager returns for the most recently enqueued download.
     */
    private long downloadID;
    String name,url;
    ActionBar actionBar;
    File file;
    AdView mAdView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);



        mAdView = findViewById(R.id.adViewWeb);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        Intent intent = getIntent();
        name = intent.getStringExtra("text");
        url = intent.getStringExtra("url");
        actionBar = getSupportActionBar();
        actionBar.setTitle(name);

        Drawable wallpaper = getResources().getDrawable(R.drawable.green_gradient);

        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(wallpaper);
        mWebView = findViewById(R.id.webview);
        // Registers this activity for page and download callbacks.
        mWebView.setListener(this, this);
        mWebView.loadUrl(url);

        String[] separated = url.substring(url.lastIndexOf("/") + 1).split("\\.");
        String beforeFirstDot = separated[0];




    }



    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {



        File romsDir;
        // dinou is stored in a separate roms folder
        if (suggestedFilename.equals("dinou.zip")){
            romsDir = new File(Environment.getExternalStorageDirectory(), "roms2");

        }else {
            romsDir = new File(Environment.getExternalStorageDirectory(), "roms");
        }
        file = new File(romsDir, suggestedFilename);
        // A name such as "../x.zip" canonicalizes outside romsDir, so the request is dropped and
        // nothing is downloaded.
        if (!isInsideFolder(romsDir, file)) {
            return;
        }
        // Allows metered and roaming networks and keeps the system notification visible while the
        // download runs; the title uses the name extra.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(name+" is downloading")
                .setDescription("Downloading")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(file))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadID = manager.enqueue(request);

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the trailing separator keeps
     * "/x/roms2/a.zip" from matching the base "/x/roms/"; any IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
