/*
 * Drives the audio cache service through started intents and direct calls, then checks its
 * broadcasts, cache items, files and download notification. setUp starts a server on a free
 * loopback port and registers one receiver. That receiver sorts FileDownloader progress, paired
 * with what the notification shows, into progress, and every other service broadcast into
 * broadcasts. Tests block on await, which settles the device until a wanted broadcast appears,
 * then drops it and everything before it. Because of that, a later await can't match an earlier
 * copy of the same action, and awaits must follow the order the service sends in. tearDown stops
 * every service and the server.
 */
package com.tordator.lagu.djbadliar.fullbass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache service as the system starts it, downloading over HTTP from a server on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = AudioCacheService.EXTRA_PREFIX;
    /**
     * Random bytes seeded with 1 are the same on every run, so the byte compare catches a wrong or
     * cut-off copy. 40000 bytes take at least five 8192-byte reads.
     */
    private static final byte[] SONG = new byte[40000];

    static {
        new Random(1).nextBytes(SONG);
    }

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each entry holds: bytes so far, total bytes, the notification's progress and the
     * notification's maximum.
     */
    private final List<int[]> progress = new ArrayList<>();
    /**
     * Counts only non-slow requests. A cached answer must leave this count unchanged.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage lets downloads go ahead. The last test switches it to removed to see
        // them refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 has the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean html = path.endsWith(".html");
            // Paths ending in .html answer as HTML with a charset parameter, which the downloader
            // must strip before refusing. All other paths answer as audio.
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Content-Length is always 40000, so every PROGRESS carries TOTAL_BYTES 40000.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow path sends one buffer, then stalls 300 ms. That is longer than the 250
                // ms progress interval and leaves time for a cancel to arrive mid-copy.
                if (path.startsWith("/slow")) {
                    out.write(SONG, 0, 8192);
                    out.flush();
                    Thread.sleep(300);
                    out.write(SONG, 8192, SONG.length - 8192);
                } else {
                    songRequests.incrementAndGet();
                    out.write(SONG);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        service = Device.service(AudioCacheService.class);
        final IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PREFIX + "PROGRESS");
        for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED",
                "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(AudioCacheService.BROADCAST_PREFIX + name);
        }
        // Needed because every broadcast from both services carries CATEGORY_DEFAULT. Without it,
        // the filter would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith(FileDownloader.BROADCAST_PREFIX)) {
                    // The service has shown this progress by now: it registered its receiver first.
                    final Notification shown = shadowOf((NotificationManager) app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    // Long extras are narrowed to int; 40000 fits. A missing extra reads as -1.
                    progress.add(new int[]{(int) intent.getLongExtra(EXTRA + "PROGRESS_BYTES", -1),
                            (int) intent.getLongExtra(EXTRA + "TOTAL_BYTES", -1),
                            shown.extras.getInt(Notification.EXTRA_PROGRESS),
                            shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
                } else {
                    broadcasts.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Device.stopAll();
        server.stop(0);
    }

    @Test
    public void downloadPinsTheFileAndSendsTheAutoplayIntent() throws IOException {
        final String song = base + "/song.mp3";
        final Intent play = new Intent("play");
        // Extras are named with the shared prefix, the same names FileDownloader reads from the
        // request it is handed.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));

        // DOWNLOADING must be awaited before DOWNLOADED. Awaiting DOWNLOADED first would drop
        // DOWNLOADING along with everything before it.
        assertEquals(song, await(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        final Intent downloaded = await(AudioCacheService.BROADCAST_DOWNLOADED);
        final String path = service.getFilePath(song);
        assertEquals(song, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(song).status);
        // The autoplay PendingIntent starts the activity for the "play" intent once the file is
        // in.
        assertEquals(play.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(progress.isEmpty());
        for (int[] shown : progress) {
            // Every progress entry reports the full 40000 as total, and the notification shows the
            // same bytes and maximum as the broadcast.
            assertEquals(SONG.length, shown[1]);
            assertEquals(shown[0], shown[2]);
            assertEquals(shown[1], shown[3]);
        }
    }

    @Test
    public void downloadedFileIsAnsweredFromTheCache() {
        final String song = base + "/song.mp3";
        final String path = download(song);
        // Taken after the first download, so any second server request would show up as a larger
        // count.
        final int requests = songRequests.get();

        app.startService(downloadIntent(song));

        assertEquals(path, await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(requests, songRequests.get());
        assertTrue(service.isDownloaded(song));
        // Answering from the cache still ends the service's foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        final String slow = base + "/slow.mp3";
        // The cancel follows at once. With the slow path, it lands either before the copy starts
        // or during the stall, and each case must end in CANCELLED with no file.
        service.queueDownload(slow);
        service.cancelDownload(slow);

        Device.settleUntil(() -> service.getCacheItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(service.isDownloaded(slow));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() {
        final String song = base + "/song.mp3";
        String path = download(song);

        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song));

        assertEquals(path, await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(song));
        // Deleting keeps the item in the cache but resets it to READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(song).status);

        path = download(song);
        makeUndeletable(path);
        // The call returns true even though the file is not removed. The failure shows only as an
        // ERROR broadcast whose message names the path.
        assertTrue(service.deleteCachedFile(song));
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void savedCacheLoadsBackAfterARestart() {
        final String song = base + "/song.mp3";
        // Saving with no filename writes the current cache, as the SAVED broadcast's filename
        // shows.
        service.switchCache("saved.cache");
        final String path = download(song);

        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        assertEquals("saved.cache", await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
        assertEquals("saved.cache", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Stopping and settling ends this instance, so the next Device.service call gets a fresh
        // one that has to load the cache from disk.
        Device.stop(AudioCacheService.class);
        Device.settle();
        AudioCacheService.registerCache("saved.cache", null);
        service = Device.service(AudioCacheService.class);
        // The fresh instance knows nothing of the song until saved.cache is switched to and
        // loaded.
        assertFalse(service.containsItem(song));
        service.switchCache("saved.cache");

        // Loading after a switch finishes later, so the lookups below wait for LOADED.
        await(AudioCacheService.BROADCAST_LOADED);
        assertEquals(path, service.getFilePath(song));
        assertTrue(service.isDownloaded(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(song).status);

        // A cache file that doesn't exist is reported as ERROR.
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "missing.cache"));
        await(AudioCacheService.BROADCAST_ERROR);
    }

    @Test
    public void switchKeepsCachesApartAndMergeAndDeleteJoinsThem() {
        final String first = base + "/first.mp3";
        final String second = base + "/second.mp3";
        service.switchCache("first.cache");
        // Settling lets the switch's pending work run before the item is added, so the item lands
        // in first.cache.
        Device.settle();
        service.setItemStatus(first, CacheItem.Status.READY);
        service.switchCache("second.cache");
        Device.settle();
        service.setItemStatus(second, CacheItem.Status.READY);
        assertFalse(service.containsItem(first));
        // Writes second.cache, the current cache, which the merge below reads back.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        await(AudioCacheService.BROADCAST_SAVED);

        service.switchCache("first.cache");
        assertTrue(service.containsItem(first));
        assertFalse(service.containsItem(second));

        // Cleared so await can't match the LOADED broadcasts that the earlier switches sent.
        broadcasts.clear();
        service.mergeAndDeleteCache("second.cache");
        assertEquals("second.cache", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.containsItem(first));
        assertTrue(service.containsItem(second));
        // The file is removed after LOADED is sent, so the test waits for it to disappear.
        Device.settleUntil(() -> !app.getFileStreamPath("second.cache").exists());

        // With the file gone, a second merge starts no service at all.
        service.mergeAndDeleteCache("second.cache");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws IOException {
        final String song = base + "/song.mp3";
        service.switchCache("earlier.cache");
        Device.settle();
        // The download is queued while earlier.cache is current. Its result must be written into
        // that file on disk, not into later.cache, which is current by the time it finishes.
        service.queueDownload(song);
        service.switchCache("later.cache");

        assertEquals(song, await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.containsItem(song));
        // Reads the cache file directly, without going through the service.
        final AudioCacheMap earlier = AudioCacheMap.read(app.getFileStreamPath("earlier.cache"));
        assertTrue(earlier.isDownloaded(song));
        assertEquals(CacheItem.Status.DOWNLOADED, earlier.getStatus(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(earlier.getFilePath(song)).toPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersForItsCache() {
        // onBind returns a ServiceBinder whose getService is the running instance itself.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        assertSame(service, bound);
        final String uri = base + "/album/track.mp3";

        // Position 3 is stored as the item's index.
        bound.setItemStatusAt(uri, 3, CacheItem.Status.QUEUED);
        bound.setItemSize(uri, 1234);
        bound.setItemPinned(uri, true);

        assertTrue(bound.containsItem(uri));
        // The item name is the URI's last path segment.
        assertEquals("track.mp3", bound.getItemName(uri));
        final CacheItem item = bound.getCacheItem(uri);
        assertEquals(3, item.index);
        assertEquals(1234, item.size);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertFalse(bound.isDownloaded(uri));
        // An item that was never downloaded has an empty file path.
        assertEquals("", bound.getFilePath(uri));
        assertNotEquals("", bound.getCacheDirectory());
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedUnpinnedItem() {
        final String song = base + "/song.mp3";
        String path = download(song);
        // The item must be unpinned, or it could not be dropped when the cache is full.
        service.setItemPinned(song, false);

        // Adds one READY item per slot of the default size. The song is the oldest unpinned item,
        // so it is the one dropped and its file deleted.
        fillCache("first");

        assertEquals(path, await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(song));

        final String other = base + "/other.mp3";
        path = download(other);
        service.setItemPinned(other, false);
        // The next item to drop can't be deleted. The service reports ERROR but still removes it
        // from the cache.
        makeUndeletable(path);
        fillCache("second");

        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertFalse(service.containsItem(other));
    }

    @Test
    public void downloadIsRefusedForHtmlAndUnmountedStorage() {
        final String page = base + "/page.html";
        app.startService(downloadIntent(page));

        final Intent error = await(AudioCacheService.BROADCAST_ERROR);
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The refused type shows up in the error message. For example, "text/html; charset=utf-8"
        // contains "text/html".
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        // The refused download leaves no file at the target path.
        assertFalse(new File(service.getFilePath(page)).exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, enqueueDownload returns false, ends foreground and starts no
        // downloader.
        assertFalse(service.enqueueDownload(base + "/song.mp3", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    private Intent downloadIntent(String uri) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /** Downloads through the service and returns the file's path. */
    private String download(String uri) {
        app.startService(downloadIntent(uri));
        return await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    private void fillCache(String prefix) {
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus(base + "/" + prefix + i, CacheItem.Status.READY);
        }
    }

    /** Puts a folder that is not empty where the file was, which no one can delete. */
    private static void makeUndeletable(String path) {
        assertTrue(new File(path).delete());
        // A folder with a child now sits at the path. File.delete fails on a folder that is not
        // empty, so the service's delete fails too.
        assertTrue(new File(path, "kept").mkdirs());
    }

    /** Waits for the broadcast, then forgets it and all before it. */
    private Intent await(String action) {
        // A one-slot array lets the lambda hand back the match.
        final Intent[] found = new Intent[1];
        Device.settleUntil(() -> {
            for (int i = 0; i < broadcasts.size(); i++) {
                if (broadcasts.get(i).getAction().equals(action)) {
                    found[0] = broadcasts.get(i);
                    // Clearing through index i drops the match and every broadcast before it, and
                    // keeps the ones after.
                    broadcasts.subList(0, i + 1).clear();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
