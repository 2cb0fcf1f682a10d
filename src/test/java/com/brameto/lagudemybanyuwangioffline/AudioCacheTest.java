/*
 * Drives the audio cache end to end under Robolectric. A local HTTP server on the loopback address
 * serves a fixed 40000-byte body, and some paths instead answer 404, send an HTML content type or
 * hold part of the body back. Each test either starts the screen on a playlist of web tracks or
 * sends cache actions straight to AudioCacheService, then runs the service host. It then checks
 * item states, files on disk, the requests that reached the server and the cache broadcasts
 * recorded in events. Setup clears the static cache-map registry for every file name used, so no
 * map carries over from another test.
 */
package com.brameto.lagudemybanyuwangioffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brameto.lagudemybanyuwangioffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix of the app's action, broadcast and extra names; each name is this prefix plus a
	 * dotted suffix.
	 */
	private static final String P = "com.brameto.lagudemybanyuwangioffline.";
	private static final String[] NAMES = { "audio_cache.dat", "Audio594786_cache.dat", "a.dat", "b.dat", "x.dat" };
	/**
	 * Body of every successful answer. The fill depends on position, e.g. byte 300 is
	 * (byte)(300*31 + 1) = 9301 mod 256 = 85. The i/256 term shifts each 256-byte block, so a
	 * chunk written at the wrong offset fails the comparison.
	 */
	private static final byte[] AUDIO = new byte[40000];

	static
	{
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte)(i * 31 + i / 256);
	}

	/**
	 * Accept header of each request that reaches the server, 404s included. Server pool threads
	 * write it while the test reads it, hence the copy-on-write list. Its size counts requests, so
	 * a cache hit or an offline refusal shows up as no growth.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	private final List<String> events = new ArrayList<>();
	/**
	 * Counted down once a first chunk has been flushed; the cancel test waits on it to know
	 * slow.mp3 is mid-body.
	 */
	private final CountDownLatch sent = new CountDownLatch(1);
	/**
	 * Releases the held rest of slow.mp3. The cancel test counts it down after sending CANCEL, and
	 * tearDown always does.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);
	private ExecutorService pool;
	private HttpServer server;
	private ServiceHost host;
	private ActivityController<Audio594786> controller;

	@Before
	public void setUp() throws Exception
	{
		// Registering null for each name drops any map an earlier test left under it.
		for (String name : NAMES)
			AudioCacheService.registerCacheMap(name, null);
		// Port 0 lets the system pick a free port; url() reads the real port back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			accepts.add(ex.getRequestHeaders().getFirst("Accept"));
			String path = ex.getRequestURI().getPath();
			if (path.equals("/gone.mp3"))
			{
				// No body (length -1), and no content type is set.
				ex.sendResponseHeaders(404, -1);
				return;
			}
			// page.mp3 gets a full 40000-byte body but an HTML type, so a download that checks the
			// type must refuse it even though the bytes arrive.
			ex.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			ex.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = ex.getResponseBody())
			{
				// slow.mp3 writes its first 1000 bytes and flushes them so the client really has
				// them, then waits. Other paths write everything at once, which leaves the second
				// write empty.
				int first = path.equals("/slow.mp3") ? 1000 : AUDIO.length;
				out.write(AUDIO, 0, first);
				out.flush();
				sent.countDown();
				if (first < AUDIO.length)
					resume.await(10, TimeUnit.SECONDS);
				out.write(AUDIO, first, AUDIO.length - first);
			}
			catch (InterruptedException e)
			{
				// The handler cannot throw InterruptedException, so an interrupt, such as one from
				// shutdownNow in tearDown, ends the exchange unchecked.
				throw new IllegalStateException(e);
			}
		});
		// A cached pool gives each exchange its own thread, so a held slow.mp3 does not block
		// later requests.
		server.setExecutor(pool = Executors.newCachedThreadPool());
		server.start();
		host = new ServiceHost();
		online(true);
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED" })
			filter.addAction(P + "AudioCache.broadcast." + a);
		// An intent matches only if the filter lists every category the intent carries, so this
		// admits broadcasts sent with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String uri = intent.getStringExtra(P + "extra.FROM_URI");
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
						+ (uri != null ? uri : intent.getStringExtra(P + "extra.FILENAME")));
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Released before the server stops so a slow.mp3 handler still waiting can run to its end.
		resume.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	private void online(boolean on)
	{
		// A null active network reads as offline; the connected Wi-Fi info reads as online.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
				: null);
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	// The screen, showing a playlist file of web tracks.
	private void screen(String... names) throws Exception
	{
		// The playlist file is written under the name the screen loads, before the activity is
		// built, so its start finds these URL items instead of expanding its resource arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.key = "Audio594786/playlist_1034496_804629_594786";
		builder.items = new ArrayList<>();
		for (String name : names)
		{
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.uri = url(name);
			item.title = name;
			item.type = AudioItem.AudioType.URL;
			builder.items.add(item.build());
		}
		new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio594786_playlist.json");
		controller = Robolectric.buildActivity(Audio594786.class).setup();
		host.run();
	}

	private void select(int group, int position)
	{
		// The item id is the row position and the group picks the command. In these tests group 11
		// downloads and plays, 12 downloads, 13 cancels, 18 resets progress and 19 deletes.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		controller.get().onContextItemSelected(item);
	}

	private void request(String action, String extra, String value)
	{
		// Bypasses the screen: the action goes straight to AudioCacheService through the host and
		// is then run.
		host.start(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
		host.run();
	}

	private static AudioCacheMap map(String... entries)
	{
		// Built from triples of URI, CacheState name and "pinned" (anything else leaves the item
		// unpinned); each item's path is set to the map's temp path for its URI.
		AudioCacheMap map = new AudioCacheMap(8, null);
		for (int i = 0; i < entries.length; i += 3)
		{
			map.setStatus(entries[i], CacheState.valueOf(entries[i + 1]));
			map.setPinned(entries[i], entries[i + 2].equals("pinned"));
			map.setPath(entries[i], map.getTempPath(entries[i]));
		}
		return map;
	}

	@Test
	public void downloadThenPlayAndAlreadyInCache() throws Exception
	{
		String uri = url("song.mp3");
		screen("song.mp3");
		select(11, 0);
		host.run();
		AudioCacheService cache = host.cacheService;
		CacheItem item = cache.getItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		// The file lands in the cache directory under the URL's last path segment, here
		// "song.mp3".
		assertEquals(new File(cache.getCacheDirectory(), "song.mp3").getPath(), item.path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
		assertEquals("[audio/*]", accepts.toString());
		assertTrue(events.toString(), events.contains("DOWNLOADING " + uri) && events.contains("DOWNLOADED " + uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		assertEquals(uri, host.audioService.getCurrentItem().uri);

		// A second DOWNLOAD is answered from the cache with ALREADY_IN_CACHE, and accepts still
		// holds a single request.
		request("DOWNLOAD", "FROM_URI", uri);
		assertTrue(events.contains("ALREADY_IN_CACHE " + uri));
		assertEquals(1, accepts.size());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void downloadedTrackPlaysFromCacheWithServerGone() throws Exception
	{
		String uri = url("song.mp3");
		screen("song.mp3");
		select(12, 0);
		host.run();
		String path = host.cacheService.getItemPath(uri);
		assertTrue(new File(path).exists());
		// With the server gone, playback can only work from the cached file, so the player's data
		// source must be that local path.
		server.stop(0);
		controller.get().onItemClick(0);
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		MediaPlayer player = ReflectionHelpers.getField(host.audioService, "player");
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
	}

	@Test
	public void refusedOrFailedDownloadEndsInErrorAndOfflineIsRefused()
	{
		AudioCacheService cache = host.cacheService;
		for (String name : new String[] { "page.mp3", "gone.mp3" })
		{
			request("DOWNLOAD", "FROM_URI", url(name));
			assertEquals(name, CacheState.ERROR, cache.getItem(url(name)).state);
			assertFalse(new File(cache.getCacheDirectory(), name).exists());
			assertFalse(new File(cache.getCacheDirectory(), name + ".part").exists());
		}
		// Offline, downloadItem refuses at once: it returns false, no request reaches the server
		// (still the two above) and no item is added.
		online(false);
		assertFalse(cache.downloadItem(url("song.mp3")));
		host.run();
		assertEquals(2, accepts.size());
		assertFalse(cache.containsItem(url("song.mp3")));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningDownloadAndLaterDownloadRuns() throws Exception
	{
		String uri = url("slow.mp3");
		screen("slow.mp3");
		AudioCacheService cache = host.cacheService;
		// The screen's CANCEL reaches FileDownloader while its worker reads the answer, whose rest
		// the server holds back until then.
		select(12, 0);
		// Group 12 only queued a start of FileDownloader. The test takes that intent and hands it
		// to the service itself with start id 100, so it controls when the download runs.
		Intent download = shadowOf(host.app).getNextStartedService();
		FileDownloader downloader = (FileDownloader)host.service(FileDownloader.class.getName());
		downloader.onStartCommand(download, 0, 100);
		// Returns once slow.mp3's first 1000 bytes were flushed, so the download is now mid-body.
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		select(13, 0);
		// Delivers group 13's CANCEL with start id 101 while the first download is still reading.
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 101);
		resume.countDown();
		// Runs what is queued on the downloader's service looper, finishing the cancelled job
		// before the host runs.
		shadowOf((Looper)ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		host.run();
		assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
		assertFalse(cache.isItemCached(uri));
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertFalse(new File(cache.getItemPath(uri) + ".part").exists());

		// A later download of the same URI runs in full, since resume is already released.
		select(12, 0);
		host.run();
		assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
	}

	@Test
	public void resetProgressAndDeleteFromScreen() throws Exception
	{
		String uri = url("song.mp3");
		screen("song.mp3");
		select(12, 0);
		host.run();
		AudioCacheService cache = host.cacheService;
		File file = new File(cache.getItemPath(uri));
		assertTrue(file.exists());
		// Group 18 resets the stored progress: 500 becomes 0.
		cache.setItemProgress(uri, 500);
		select(18, 0);
		assertEquals(0, cache.getItem(uri).progressBytes);
		// A cached file is deleted offline too.
		online(false);
		select(19, 0);
		host.run();
		assertFalse(file.exists());
		assertTrue(events.contains("DELETED " + uri));
		assertFalse(cache.getItem(uri).pinned);
		assertFalse(cache.isItemCached(uri));
	}

	@Test
	public void savedCacheLoadsInNewService()
	{
		AudioCacheService cache = host.cacheService;
		// Leaves song.mp3 DOWNLOADED and b.mp3 QUEUED with 77 bytes of progress, then saves the
		// current cache to x.dat.
		request("DOWNLOAD", "FROM_URI", url("song.mp3"));
		cache.setItemStatus(url("b.mp3"), CacheState.QUEUED);
		cache.setItemProgress(url("b.mp3"), 77);
		request("SAVE_CACHE", "FILENAME", "x.dat");
		assertTrue(events.contains("SAVED x.dat"));

		// Clears the registry entry, so the second service cannot pick up the first one's map for
		// x.dat.
		AudioCacheService.registerCacheMap("x.dat", null);
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
				.putExtra(P + "extra.FILENAME", "x.dat"), 0, 1);
		host.run();
		other.selectCache("x.dat", false);
		// Every saved field of both items must come back equal.
		for (String uri : new String[] { url("song.mp3"), url("b.mp3") })
		{
			CacheItem a = cache.getItem(uri), b = other.getItem(uri);
			assertEquals(a.state, b.state);
			assertEquals(a.pinned, b.pinned);
			assertEquals(a.path, b.path);
			assertEquals(a.fileName, b.fileName);
			assertEquals(a.progressBytes, b.progressBytes);
		}
		assertEquals(CacheState.DOWNLOADED, other.getItem(url("song.mp3")).state);
		assertEquals(77, other.getItem(url("b.mp3")).progressBytes);
	}

	@Test
	public void screenSelectsSharedCacheAndMergesItsOwn() throws Exception
	{
		// The shared cache holds a pinned, downloaded a.mp3; the screen's own cache file holds
		// b.mp3 in ERROR.
		map(url("a.mp3"), "DOWNLOADED", "pinned").write(host.app, "audio_cache.dat");
		map(url("b.mp3"), "ERROR", "-").write(host.app, "Audio594786_cache.dat");
		screen("song.mp3");
		AudioCacheService cache = host.cacheService;
		// On start the screen selects the shared map and merges its own file's items into it. It
		// then deletes that file, drops its registry entry and marks the name not found, yet still
		// broadcasts LOADED for it.
		assertEquals("audio_cache.dat", cache.currentName);
		assertSame(AudioCacheService.getCacheMap("audio_cache.dat"), cache.currentCache);
		assertTrue(cache.isItemCached(url("a.mp3")));
		assertEquals(CacheState.ERROR, cache.getItem(url("b.mp3")).state);
		assertFalse(host.app.getFileStreamPath("Audio594786_cache.dat").exists());
		assertNull(AudioCacheService.getCacheMap("Audio594786_cache.dat"));
		assertTrue(AudioCacheService.isNotFound(host.app, "Audio594786_cache.dat"));
		assertTrue(events.contains("LOADED Audio594786_cache.dat"));
	}

	@Test
	public void downloadForAnotherCacheFileGoesToThatFile() throws Exception
	{
		String uri = url("song.mp3");
		AudioCacheService cache = host.cacheService;
		// The download is asked for while a.dat is current, and b.dat is selected before it runs.
		// The result must still go to a.dat, which is read back from disk.
		cache.selectCache("a.dat", false);
		cache.downloadItem(uri);
		cache.selectCache("b.dat", false);
		host.run();
		assertFalse(cache.containsItem(uri));
		CacheItem item = AudioCacheMap.read(host.app, "a.dat").getItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertTrue(new File(item.path).exists());
		assertTrue(events.contains("DOWNLOADED " + uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void syncOnRebindMatchesFilesAndPlayer() throws Exception
	{
		String[] names = { "p0.mp3", "p1.mp3", "p2.mp3", "p3.mp3", "song.mp3" };
		String[] uris = new String[names.length];
		for (int i = 0; i < names.length; i++)
			uris[i] = url(names[i]);
		// p0 is pinned; p1 and p2 are unpinned and downloaded; p3 is PLAYING; song.mp3 is QUEUED.
		// Only p1 gets a file, created empty at its temp path.
		AudioCacheMap map = map(uris[0], "DOWNLOADED", "pinned", uris[1], "DOWNLOADED", "-",
				uris[2], "DOWNLOADED", "-", uris[3], "PLAYING", "-", uris[4], "QUEUED", "-");
		map.write(host.app, "audio_cache.dat");
		new File(map.getDirectory()).mkdirs();
		assertTrue(new File(map.getTempPath(uris[1])).createNewFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen(names);
		// The activity is paused, stopped, restarted and resumed, and the host then runs the
		// resync.
		controller.pause().stop().restart().resume();
		host.run();
		AudioCacheService cache = host.cacheService;
		// After the rebind, p0 (pinned, no file) is unpinned and p1 (file present) is pinned. p2
		// (downloaded, no file) falls to NONE, p3's PLAYING becomes STOPPED, and the queued
		// song.mp3 has been downloaded.
		assertFalse(cache.getItem(uris[0]).pinned);
		assertTrue(cache.getItem(uris[1]).pinned);
		assertEquals(CacheState.NONE, cache.getItem(uris[2]).state);
		assertEquals(CacheState.STOPPED, cache.getItem(uris[3]).state);
		assertEquals(CacheState.DOWNLOADED, cache.getItem(uris[4]).state);
		assertTrue(cache.isItemCached(uris[4]));
	}
}
