/*
 * Shows a ROM's detail screen and, when the download button is tapped, hands the download to
 * MyService while showing progress from local broadcasts. onCreate reads the "text" and "url"
 * extras, takes the ROM base name from the url's last path segment, loads two preview images and a
 * native ad, and wires the button. A click builds a Fetch instance and a Request, held in static
 * fields, and picks the target zip on external storage. It then posts a custom notification
 * through startAppInForeground and starts MyService with the url, file path and base name.
 * downloadCompletion listens for "FileDownloaded" between onStart and onStop, so progress reaches
 * the UI only while the activity is visible.
 */
package fr.jalnovik.libarcade;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.koushikdutta.ion.Ion;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import fr.jalnovik.libarcade.emulator.utility.EmuPreferences;

import java.io.File;

public class downloadActivity extends AppCompatActivity {

    private ProgressBar progressPB;
    private TextView updateTV;

    /**
     * Public and static, so it outlives this activity instance; each accepted click overwrites it.
     */
    public static Request request;
    File file;
    RemoteViews contentView;
    private AlertDialog appUpdateAlert;
    ImageView dlButton;
    ProgressBar mProgressBar;
    NotificationCompat.Builder mBuilder;
    Notification noti;
    NotificationManager notiManger;
    LinearLayout downloadingLayout;
    TextView romPercentage,romSize;
    /**
     * Static like request; each accepted click replaces it with the instance for a fresh
     * configuration.
     */
    public static Fetch fetch;
    ImageView image1,image2;
    private DownloadManager downloadManager;
    BroadcastReceiver mBroadcastReceiver;
    BroadcastReceiver onComplete;
    String name,url;
    EmuPreferences pref;
    /**
     * Base for the preview images; onCreate appends the ROM base name plus "-1.png" or "-2.png".
     */
    String imageURL = "http://files.example/roms/img/";

    /**
     * Handles "FileDownloaded" local broadcasts: a "progressss" extra carries a percentage with
     * byte counts, otherwise a "fail" extra reports the outcome.
     */
    BroadcastReceiver downloadCompletion = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           if(intent.hasExtra("progressss")){

               int progress = intent.getIntExtra("progressss", 0);
               long fileLength = intent.getLongExtra("fileLength", 0);
               long current = intent.getLongExtra("current", 0);
               // Integer division gives whole mebibytes, e.g. current 5,767,168 bytes is 5.5 MiB
               // and shows as 5, and a file under 1 MiB shows 0.
               int currentInMB = (int)(current/(1024*1024));
               int fileLengthInMB = (int)(fileLength/(1024*1024));

               romPercentage.setText("Rom is downloading " + progress +"%");

               if (!isFinishing()&&mProgressBar!=null) {

                   // A progress of 0 leaves the bar position and size text as they were, so only
                   // positive updates move them.
                   if (progress > 0) {
                       mProgressBar.setProgress(progress);
                       romSize.setText(currentInMB+"/"+fileLengthInMB+"MB");
                   }
                   // Negative progress turns the bar indeterminate; 0 and above keep it
                   // determinate.
                   mProgressBar.setIndeterminate(!(progress >= 0));

               }


           }else if (intent.hasExtra("fail")){

               // Defaults to true when the extra cannot be read as a boolean, so that case is
               // treated as failure.
               boolean fail = intent.getBooleanExtra("fail", true);

               if(fail){

                   Toast.makeText(downloadActivity.this, "Downloading failed", Toast.LENGTH_LONG).show();

                   if (!isFinishing()) {
                       Toast.makeText(context, "!isFinnishing", Toast.LENGTH_SHORT).show();
                   }

                   // Stops listening after a failure; onStart registers again the next time the
                   // activity becomes visible.
                   unregisterDownloadReciever();
               }

           }
        }

    };

    /**
     * Builds and posts notification 888 from a custom RemoteViews layout whose pause and cancel
     * buttons send "left" and "right" actions to MyService, keeping the notification and manager
     * in fields.
     */
    private void startAppInForeground() {


        Intent pauseIntent = new Intent(this, MyService.class);
        pauseIntent.setAction("left");  //A string containing the action name

        Intent cancelIntent = new Intent(this, MyService.class);
        cancelIntent.setAction("right");  //A string containing the action name
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");



        contentView = new RemoteViews(getPackageName(), R.layout.my_notification_layout);
        contentView.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
        // Request codes 0 and 1 keep the pause and cancel PendingIntents distinct even though both
        // target MyService.
        contentView.setOnClickPendingIntent(R.id.pausebutton, PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        contentView.setOnClickPendingIntent(R.id.cancel_button00, PendingIntent.getService(getApplicationContext(), 1, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        mBuilder.build().flags = Notification.FLAG_AUTO_CANCEL;


        mBuilder.setContent(contentView);



        contentView.setTextViewText(R.id.romPercentage, "Rom is Downloading 0%");
        contentView.setTextViewText(R.id.pausebutton, "Pause");
        contentView.setTextViewText(R.id.romsize, "");
        contentView.setProgressBar(R.id.progress, 100, 0, false);

        // Notification channels exist only from API 26; there the notification is pointed at the
        // low-importance "channel_id" channel created here.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("channel_id", "channel name", importance);
            notificationChannel.enableVibration(false);


            notificationChannel.setVibrationPattern(new long[]{100l, 200l, 300l, 400l, 500l, 400l, 300l, 200l, 400l});
            mNotifyMgr.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId("channel_id");

        }

        noti= mBuilder.build();
        // Sets the custom view directly on the built notification as well as through setContent.
        noti.contentView=contentView;

        notiManger=mNotifyMgr;

        // A fixed id of 888 means a later post with the same id replaces this notification.
        mNotifyMgr.notify(888, noti);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);

        pref = new EmuPreferences(getApplicationContext());

        image1 = findViewById(R.id.image1);
        image2 = findViewById(R.id.image2);
        dlButton = findViewById(R.id.dlButton);
        romPercentage = findViewById(R.id.romPercentage);
        downloadingLayout = findViewById(R.id.downloadingLayout);
        mProgressBar = findViewById(R.id.progress);
        romSize = findViewById(R.id.romSize);
        Intent intent = getIntent();
        name = intent.getStringExtra("text");
        url = intent.getStringExtra("url");

        // Keeps the last path segment up to its first dot, e.g. ".../roms/pacman.zip" gives
        // "pacman"; a segment without a dot is kept whole, and a missing url extra throws here.
        String[] separated = url.substring(url.lastIndexOf("/") + 1).split("\\.");
        String beforeFirstDot = separated[0];

        Toast.makeText(downloadActivity.this, "" + beforeFirstDot, Toast.LENGTH_LONG).show();
        Ion.with(image1)
                .placeholder(R.drawable.cadillac)
                .error(R.drawable.cadillac)
                .load(imageURL+beforeFirstDot+"-1.png");


        Ion.with(image2)
                .placeholder(R.drawable.cadillac)
                .error(R.drawable.cadillac)
                .load(imageURL+beforeFirstDot+"-2.png");



        loadNativeAd();

        dlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // Allows one download at a time: while MyService is running, a click only shows a
                // toast.
                if (!checkServiceRunning(MyService.class)){

                    // Lets this Fetch instance run up to three downloads at once.
                    final FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(downloadActivity.this.getApplicationContext())
                            .setDownloadConcurrentLimit(3)
                            .build();

                    fetch = Fetch.Impl.getInstance(fetchConfiguration);

                    downloadingLayout.setVisibility(View.VISIBLE);

                    // dinou is stored in a separate roms folder
                    if (beforeFirstDot.equals("dinou")){
                        file = new File(Environment.getExternalStorageDirectory(), "roms2/"+beforeFirstDot+".zip");

                    }else {
                        file = new File(Environment.getExternalStorageDirectory(), "roms/"+beforeFirstDot+".zip");
                    }
                    // Builds the url from the server stored in EmuPreferences, not from the url
                    // extra; this local shadows the field of the same name.
                    String url = pref.getRomServer()+"/roms/"+beforeFirstDot+".zip";

                    request = new Request(url, Uri.fromFile(file));
                    request.setPriority(Priority.HIGH);
                    request.setNetworkType(NetworkType.ALL);
                    Intent i = new Intent(downloadActivity.this.getApplicationContext(), MyService.class);
                    i.putExtra("url", url);
                    i.putExtra("id", 1);
                    i.putExtra("MY_FILE_STRING", file.toString());
                    i.putExtra("fileName", beforeFirstDot);

                    // Unregisters first because onStart already registered the receiver, so it is
                    // not registered twice.
                    unregisterDownloadReciever();
                    LocalBroadcastManager.getInstance(downloadActivity.this).registerReceiver(downloadCompletion, new IntentFilter("FileDownloaded"));
                    // Posts the notification before starting the service, so the pause and cancel
                    // buttons are in place from the start.
                    startAppInForeground();
                    startService(i);


                }else {


                    Toast.makeText(downloadActivity.this, "File is already downloading", Toast.LENGTH_LONG).show();

                }



            }
        });




    }
    /**
     * Requests up to two native ads; each loaded ad is set on the same template view, so a later
     * one replaces an earlier one.
     */
    public void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getResources().getString(R.string.admobNative));

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
        {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd)
            {
                TemplateView template = findViewById(R.id.my_template);
                template.setNativeAd(unifiedNativeAd);
            }

        });

        AdLoader adLoader = builder.build();
        adLoader.loadAds(new AdRequest.Builder().build(), 2);
    }
    /**
     * Removes downloadCompletion from the local broadcast manager; called in onStop, after a
     * failure and before registering again on click.
     */
    private void unregisterDownloadReciever() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompletion);

    }

    @Override
    protected void onStop() {

        unregisterDownloadReciever();
        super.onStop();
    }

    @Override
    protected void onStart() {
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadCompletion, new IntentFilter("FileDownloaded"));
        super.onStart();
    }


    /**
     * Walks the running services reported by ActivityManager and compares fully qualified class
     * names, returning true on the first match and false if none matches.
     */
    public boolean checkServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
