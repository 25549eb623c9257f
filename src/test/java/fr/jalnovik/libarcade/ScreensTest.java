/*
 * Robolectric tests of the download screen, the download service and the web screen against a
 * local HttpServer. Before each test the server starts on a free loopback port with two
 * screenshots and two 3 MiB ROMs, and its address is saved as the "romServer" setting; after each
 * test it stops. slow.zip sends 10000 bytes and then blocks until slowGate is released, so pause
 * and cancel can be checked against a file length that holds still. Helpers open the screens,
 * start MyService from the intent the download button sent, and click buttons in notification 888.
 */
package fr.jalnovik.libarcade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.preference.*;
import android.view.*;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.Collections;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * 3 << 20 is 3 145 728 bytes, 3 MiB, so the size text is expected to read "3/3MB".
     */
    private static final byte[] ROM = new byte[3 << 20];
    /**
     * Starts with no permits. Each release lets one blocked slow response send the rest of its
     * body.
     */
    private final Semaphore slowGate = new Semaphore(0);
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * This is where the app is expected to save slow.zip, and its length shows how far a download
     * got.
     */
    private final File slowRom = new File(Environment.getExternalStorageDirectory(), "roms/slow.zip");
    private HttpServer server;
    private String address;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer runs handlers on its dispatcher thread by default. With the pool, a response
        // blocked on slowGate does not stall the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // screenshots 48 and 8 pixels wide (placeholder: 160); slow.zip waits for slowGate after 10000 bytes
        serve("/img/pacman-1.png", Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")), 0);
        serve("/img/pacman-2.png", Files.readAllBytes(Paths.get("src/main/res/drawable/green_gradient.png")), 0);
        serve("/roms/pacman.zip", ROM, 0);
        serve("/roms/slow.zip", ROM, 10000);
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit writes the setting synchronously before any screen is opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("romServer", address).commit();
    }

    private void serve(String path, byte[] body, int slow) {
        // The full length goes out as Content-Length first. Then the first slow bytes are written
        // and flushed, and for slow > 0 the handler waits for one slowGate permit before writing
        // the rest. With slow 0 it acquires zero permits and returns at once, so the whole body
        // goes in the second write.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, slow);
                out.flush();
                slowGate.acquireUninterruptibly(slow > 0 ? 1 : 0);
                out.write(body, slow, body.length - slow);
            }
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private downloadActivity open(String rom) {
        ActivityController<downloadActivity> controller = Robolectric.buildActivity(downloadActivity.class,
                new Intent().putExtra("text", "Pac-Man").putExtra("url", "http://host/roms/" + rom + ".zip"));
        // Set after the activity is constructed and before setup runs onCreate through onResume,
        // so the lifecycle sees this server.
        controller.get().imageURL = address + "/img/";
        return controller.setup().get();
    }

    private webview openWeb() {
        return Robolectric.buildActivity(webview.class, new Intent()
                .putExtra("text", "Pac-Man").putExtra("url", "http://host/pacman.html")).setup().get();
    }

    /** Taps dlButton, starts MyService from the Intent sent as Android would. */
    private ServiceController<MyService> download(downloadActivity activity) {
        activity.dlButton.performClick();
        // The started intent is passed as startId 1, so the intents from notification clicks later
        // go in as startIds 2 and 3.
        return Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private Intent click(int button) {
        // Inflates the custom view of notification 888 to find and click the button, then returns
        // the service intent the click recorded. It throws if that notification is not posted.
        notifications.getNotification(888).contentView.apply(app, null).findViewById(button).performClick();
        return shadowOf(app).getNextStartedService();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s in all, and idles the main looper
        // each time so posted work and broadcasts run. A condition still false after that fails
        // the assert below.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensWithTheRomsNameScreenshotsAndAd() throws Exception {
        downloadActivity activity = open("pacman");
        assertEquals("pacman", ShadowToast.getTextOfLatestToast());
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        waitFor(() -> activity.image1.getDrawable().getIntrinsicWidth() == 48
                && activity.image2.getDrawable().getIntrinsicWidth() == 8);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_template).getVisibility());
    }

    @Test
    public void downloadsTheRomWithItsProgressButNotTwice() throws Exception {
        downloadActivity activity = open("pacman");
        download(activity);
        waitFor(() -> activity.romPercentage.getText().toString().equals("Rom is downloading 100%"));
        assertEquals("3/3MB", activity.romSize.getText().toString());
        // The saved ROM sits beside slow.zip in the roms folder and must equal the served bytes.
        assertArrayEquals(ROM, Files.readAllBytes(new File(slowRom.getParent(), "pacman.zip").toPath()));

        // This server has no context for missing.zip and answers 404, so this download is expected
        // to fail.
        downloadActivity missing = open("missing");
        // Runs twice, clearing toasts each time, so a second download of the same ROM must also
        // fail and report it.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            download(missing);
            waitFor(() -> ShadowToast.showedToast("Downloading failed"));
        }

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        // Makes the ActivityManager list MyService as running, so the button must refuse with a
        // toast and start no service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        activity.dlButton.performClick();
        assertEquals("File is already downloading", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationPausesResumesAndCancels() throws Exception {
        downloadActivity activity = open("slow");
        ServiceController<MyService> service = download(activity);
        // Waits until slow.zip holds the 10000 bytes sent before the gate.
        waitFor(() -> slowRom.length() == 10000);
        Intent pause = click(R.id.pausebutton);
        service.withIntent(pause).startCommand(0, 2);
        // The release lets the server send the rest. 300 ms later the file must still hold 10000
        // bytes, because the download is paused.
        slowGate.release();
        Thread.sleep(300);
        assertEquals(10000, slowRom.length());
        // The same "left" intent again means resume, and the service must stop itself once the
        // whole ROM is written.
        MyService resumed = service.withIntent(pause).startCommand(0, 3).get();
        waitFor(() -> shadowOf(resumed).isStoppedBySelf() && slowRom.length() == ROM.length);

        // A second download of slow.zip, which again blocks at 10000 bytes until the next release.
        service = download(activity);
        waitFor(() -> slowRom.length() == 10000);
        // Cancel must remove the notification and stop the service at once, and the bytes released
        // afterwards must not reach the file.
        service.withIntent(click(R.id.cancel_button00)).startCommand(0, 2);
        assertNull(notifications.getNotification(888));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        slowGate.release();
        Thread.sleep(300);
        assertEquals(10000, slowRom.length());
    }

    @Test
    public void webviewOpensTheUrlUnderTheGamesName() {
        webview activity = openWeb();
        assertEquals("Pac-Man", activity.getSupportActionBar().getTitle());
        assertEquals("http://host/pacman.html", shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void webviewQueuesThePagesDownloadsInTheRomsFolders() {
        webview activity = openWeb();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
        web.getDownloadListener().onDownloadStart("http://host/roms/pacman.zip", "", null, "", 9);
        web.getDownloadListener().onDownloadStart("http://host/dinou.zip", "", null, "", 9);
        // Called directly with "../x.zip" as the suggested name. The count of 2 below means this
        // call must queue nothing.
        activity.onDownloadRequested("http://host/x.zip", "../x.zip", "", 9, null, "");
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, manager.getRequestCount());
        // pacman.zip from /roms/ is expected under roms and dinou.zip under roms2, both titled
        // with the game's name.
        String[] files = {"roms/pacman.zip", "roms2/dinou.zip"};
        for (int i = 0; i < 2; i++) {
            assertEquals("Pac-Man is downloading", shadowOf(manager.getRequest(i)).getTitle());
            assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), files[i])),
                    shadowOf(manager.getRequest(i)).getDestination());
        }
    }
}
