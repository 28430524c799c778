package com.ixnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixnonix.app.activities.BrowserActivity;
import com.ixnonix.app.activities.BrowserActivityGroup;
import com.ixnonix.app.activities.DashboardActivity;
import com.ixnonix.app.activities.FavoritesActivity;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.activities.OfflineBrowserActivity;
import com.ixnonix.app.activities.OfflineDashboard;
import com.ixnonix.app.activities.SettingsActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.types.tasks.DownloadTask;
import com.ixnonix.app.utils.ErrorUtil;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the encrypted file cache, favorites, the offline dashboard and settings. */
@Config(shadows = LicensedRsa.class)
public class FileCacheTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private String email;
	private Fileserver vault;

	@After
	public void allowCaching() {
		// Tests that turn caching off rely on this to put the shared policy back.
		ApplicationManager.getInstance().setAllowLocalCaching(true);
	}

	/** Logs on as the app does and starts the cache; makes the vault "Docs". */
	private void logOn() throws Exception {
		email = account("secret1");
		String token = signIn(email, "secret1");
		// The certificate is fetched before the cache starts, in the order the app logs on.
		LocalAuthHelper.downloadCertificate(email, token, app);
		FileCache.initialize(email, "secret1");
		// The vault is matched by the name the server returned, while the cache below keys files
		// by "Docs".
		String name = server.createFileserver(email, "Docs", null);
		for (Fileserver f : APIController.GetFileservers(token).getFileservers()) {
			if (f.getName().equals(name)) {
				vault = f;
			}
		}
	}

	private Path put(String path, String text) throws Exception {
		// Files go straight into the server's data folder, and the path is absolute within the
		// vault, e.g. /sub/deep.txt.
		Path f = server.getDataDir().resolve("fileservers/" + vault.getName() + "/files" + path);
		Files.createDirectories(f.getParent());
		Files.write(f, text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A folder of the vault in BrowserActivity, listed. */
	private ListView browse(String path) {
		Intent intent = new Intent(app, BrowserActivity.class).putExtra("path", path).putExtra("parentServer", vault);
		// Each call builds a new browser, so its rows reflect the cache as it is at that moment.
		BrowserActivity browser = child(BrowserActivity.class, intent, Robolectric.buildActivity(BrowserActivityGroup.class).get());
		ListView list = (ListView) browser.findViewById(R.id.browse_list);
		// An empty folder would time out here, because the wait needs at least one row.
		waitFor("listing", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private static View row(ListView list, int i) {
		// A fresh row is built with no view to recycle, rather than reading the child on screen.
		return list.getAdapter().getView(i, null, list);
	}

	/** Where the list shows that title; -1 when it does not. */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((TextView) row(list, i).findViewById(R.id.browse_title)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	private static void click(ListView list, String name) {
		int i = position(list, name);
		assertTrue(name + " is not listed", i >= 0);
		// No row view is passed, so only the position reaches the listener.
		list.performItemClick(null, i, i);
	}

	/** The viewer that the app starts next (an implicit ACTION_VIEW intent). */
	private Intent viewer() {
		Intent[] next = new Intent[1];
		waitFor("viewer", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, next[0].getAction());
		return next[0];
	}

	private Intent open(ListView list, String name) {
		click(list, name);
		return viewer();
	}

	private static String read(Intent viewer) throws Exception {
		return new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.UTF_8);
	}

	/** Long-presses the row and picks the context menu's item; false when the menu lacks it. */
	private static boolean choose(Activity screen, ListView list, String name, int title) {
		// The menu info carries the row position that onContextItemSelected reads back.
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position(list, name), 0);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		menu.setCurrentMenuInfo(info);
		screen.onCreateContextMenu(menu, list, info);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their string resource, so their order in the menu does not
			// matter.
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				return screen.onContextItemSelected(menu.getItem(i));
			}
		}
		return false;
	}

	private static boolean marked(ListView list, String name) {
		return row(list, position(list, name)).findViewById(R.id.browse_icon_favorite).getVisibility() == View.VISIBLE;
	}

	private static int color(ListView list, String name) {
		return ((TextView) row(list, position(list, name)).findViewById(R.id.browse_title)).getCurrentTextColor();
	}

	private ListView offlineBrowser(Activity parent) {
		OfflineBrowserActivity browser = child(OfflineBrowserActivity.class, new Intent(), parent);
		return (ListView) browser.findViewById(R.id.offlinebrowselist);
	}

	private FileCache.CachedFile cached(String path, String name) {
		return FileCache.getFileCache().getCachedFile("Docs", path, name);
	}

	@Test
	public void openDownloadsCachesEncryptedAndOpensFromCacheAgain() throws Exception {
		logOn();
		Path onServer = put("/notes.txt", "hello vault");
		ListView list = browse("/");
		Intent viewer = open(list, "notes.txt");
		assertEquals("text/plain", viewer.getType());
		assertEquals("hello vault", read(viewer));
		assertTrue(cached("/", "notes.txt").exists());
		// The secure copy, read as raw bytes, must not contain the plain text.
		assertFalse(new String(Files.readAllBytes(cached("/", "notes.txt").getSecureFile().toPath()), StandardCharsets.ISO_8859_1).contains("hello"));

		// With the server file and the opened public copy both gone, the second open can only come
		// from the cache.
		Files.delete(onServer);
		new File(viewer.getData().getPath()).delete();
		assertEquals("hello vault", read(open(list, "notes.txt")));
	}

	@Test
	public void aRecycledRowLosesTheOutOfDateColour() throws Exception {
		logOn();
		Path old = put("/old.txt", "old");
		put("/new.txt", "new");
		open(browse("/"), "old.txt");
		// Setting the server file an hour ahead makes the cached copy out of date.
		Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() + 3600000));
		ListView list = browse("/");
		View row = row(list, position(list, "old.txt"));
		TextView date = (TextView) row.findViewById(R.id.browse_date);
		assertEquals(app.getColor(R.color.file_out_of_date), date.getCurrentTextColor());
		int plain = ((TextView) row(list, position(list, "new.txt")).findViewById(R.id.browse_date)).getCurrentTextColor();
		// The old.txt row is passed in for recycling, so its date colour must be reset for
		// new.txt.
		list.getAdapter().getView(position(list, "new.txt"), row, list);
		assertEquals(plain, date.getCurrentTextColor());
	}

	@Test
	public void cancelDuringDownloadRemovesThePartialFile() throws Exception {
		logOn();
		// At 400000 bytes, the download is still going when cancel is pressed.
		char[] big = new char[400000];
		Arrays.fill(big, 'x');
		put("/big.txt", new String(big));
		BrowserActivity screen = (BrowserActivity) browse("/").getContext();
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		// getSize holds the download thread: reading signals that it has started, and cancelled
		// lets it go on once cancel was pressed.
		FileInfo info = new FileInfo() {
			@Override
			public long getSize() {
				reading.countDown();
				try {
					cancelled.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// cancel(true) interrupts the download
				}
				return 400000;
			}
		};
		info.setName("big.txt");
		info.setPath("/");
		new DownloadTask(screen, info, "Docs", vault.getStorageApiUrl(), Arrays.asList(new Param("Token", SessionManager.getInstance().getSessionToken()),
				new Param("Task", "FileDownload"), new Param("FileserverName", vault.getName()), new Param("Path", "/big.txt"))).execute(info);
		assertTrue(reading.await(10, TimeUnit.SECONDS));
		File partial = cached("/", "big.txt").getPublicFileHandle();
		// Some bytes are already in the public file when cancel is pressed.
		assertTrue(partial.length() > 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The thread is released only after the looper has run the cancel, so the task finds
		// itself cancelled.
		cancelled.countDown();
		waitFor("cancel toast", () -> app.getString(R.string.file_download_cancel).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(partial.exists());
		assertFalse(cached("/", "big.txt").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aFailedDownloadSaysSoAndACancelledOpenKeepsTheCachedCopy() throws Exception {
		logOn();
		put("/c.txt", "kept");
		ListView list = browse("/");
		open(list, "c.txt");
		FileInfo info = new FileInfo();
		info.setName("c.txt");
		info.setPath("/");
		DownloadTask opening = new DownloadTask(list.getContext(), info, "Docs", vault.getStorageApiUrl(), Arrays.asList());
		// The task is cancelled before execute, so it ends with the cancel toast and the copy from
		// the first open is kept.
		opening.cancel(true);
		opening.execute(info);
		waitFor("cancel toast", () -> app.getString(R.string.file_download_cancel).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(cached("/", "c.txt").exists());

		info.setName("d.txt");
		// The storage URL cannot be reached, and the failure shows the storage-write toast with no
		// viewer opened.
		new DownloadTask(list.getContext(), info, "Docs", "https://localhost:1/storage", Arrays.asList()).execute(info);
		waitFor("error toast", () -> app.getString(R.string.err_sd_write).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void keptOfflineWithoutItsCachedDataKeepsOneEntry() throws Exception {
		logOn();
		put("/d.txt", "d");
		open(browse("/"), "d.txt");
		// Deleting the encrypted data keeps the entry, and saving for offline must not add a
		// second one.
		assertTrue(cached("/", "d.txt").getSecureFile().delete());
		cached("/", "d.txt").saveForOffline();
		assertEquals(1, FileCache.getFileCache().getCachedFiles().stream().filter(f -> f.getName().equals("d.txt")).count());
	}

	@Test
	public void withoutLocalCachingAnOpenedFileIsNotKept() throws Exception {
		logOn();
		put("/b.txt", "never kept");
		ListView list = browse("/");
		// Caching is turned off after the listing, so only the open is affected.
		ApplicationManager.getInstance().setAllowLocalCaching(false);
		assertEquals("never kept", read(open(list, "b.txt")));
		assertFalse(cached("/", "b.txt").exists());
		assertFalse(cached("/", "b.txt").getSecureFile().exists());
		FavoritesActivity favorites = child(FavoritesActivity.class, new Intent(), Robolectric.buildActivity(DashboardActivity.class).get());
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.nocachepolicy).getVisibility());
	}

	@Test
	public void withoutStorageOpenShowsTheError() throws Exception {
		logOn();
		put("/a.txt", "text");
		ListView list = browse("/");
		// Storage is removed after the listing, so the open fails before any cache entry exists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(list, "a.txt");
		waitFor("error toast", () -> app.getString(R.string.err_sd_write).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(cached("/", "a.txt").exists());
	}

	@Test
	public void keptOfflineIsAFavoriteUpdatedFromTheServiceAndGreyedWhenDropped() throws Exception {
		logOn();
		Path onServer = put("/a.txt", "first");
		open(browse("/"), "a.txt");
		ListView offline = offlineBrowser(Robolectric.buildActivity(OfflineDashboard.class).get());
		OfflineBrowserActivity offlineScreen = (OfflineBrowserActivity) offline.getContext();
		click(offline, "Docs");
		// Grey marks a cached file that is not kept offline, and black marks one that is.
		assertEquals(app.getColor(R.color.menu_gray), color(offline, "a.txt"));
		assertTrue(choose(offlineScreen, offline, "a.txt", R.string.context_saveOffline));
		assertTrue(marked(offline, "a.txt"));
		assertEquals(app.getColor(R.color.black), color(offline, "a.txt"));

		FavoritesActivity favorites = child(FavoritesActivity.class, new Intent(), Robolectric.buildActivity(DashboardActivity.class).get());
		ListView list = (ListView) favorites.findViewById(R.id.favoriteslist);
		assertTrue(marked(list, "a.txt"));
		Files.write(onServer, "second".getBytes(StandardCharsets.UTF_8));
		// This repeats until favorites offers an update for the changed server file.
		waitFor("update offered", () -> choose(favorites, list, "a.txt", R.string.context_updateFileCache));
		// The update's dialog closes when it is done, and no viewer is opened.
		waitFor("update", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(cached("/", "a.txt").isAvailableOffline());
		assertEquals("second", read(open(list, "a.txt")));

		assertTrue(choose(favorites, list, "a.txt", R.string.context_doNotSaveOffline));
		// Dropping offline also takes the file out of favorites.
		assertEquals(0, list.getAdapter().getCount());
		offline = offlineBrowser(Robolectric.buildActivity(OfflineDashboard.class).get());
		click(offline, "Docs");
		assertEquals(app.getColor(R.color.menu_gray), color(offline, "a.txt"));
		assertFalse(marked(offline, "a.txt"));
	}

	@Test
	public void offlineDashboardBrowsesAndOpensFromTheCache() throws Exception {
		logOn();
		Path top = put("/top.txt", "top");
		Path deep = put("/sub/deep.txt", "deep");
		open(browse("/"), "top.txt");
		open(browse("/sub/"), "deep.txt");
		Files.delete(top);
		Files.delete(deep);
		SessionManager.getInstance().setConnectionStatus(2);
		OfflineDashboard dashboard = Robolectric.buildActivity(OfflineDashboard.class).setup().get();
		ListView list = offlineBrowser(dashboard);
		// There is one vault at the top, and inside it are top.txt and the folder sub.
		assertEquals(1, list.getAdapter().getCount());
		click(list, "Docs");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("top", read(open(list, "top.txt")));
		click(list, "sub");
		assertEquals("deep", read(open(list, "deep.txt")));
		((Activity) list.getContext()).onBackPressed();
		assertTrue(position(list, "top.txt") >= 0);
		((Activity) list.getContext()).onBackPressed();
		assertTrue(position(list, "Docs") >= 0);
	}

	@Test
	public void offlineLogoutClearsTheStoredLogonAndThePublicFiles() throws Exception {
		logOn();
		put("/a.txt", "text");
		Intent viewer = open(browse("/"), "a.txt");
		// A remembered email without a password lets the test check that logout empties the LOGON
		// preferences.
		SessionManager.getInstance().savePreferences("LOGON", Arrays.asList(new Extra("email", email)));
		SessionManager.getInstance().setConnectionStatus(2);
		OfflineDashboard dashboard = Robolectric.buildActivity(OfflineDashboard.class).setup().get();
		FavoritesActivity favorites = child(FavoritesActivity.class, new Intent(), dashboard);
		favorites.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		nextStarted(LoginActivity.class);
		assertTrue(dashboard.isFinishing());
		assertTrue(app.getSharedPreferences("LOGON", Context.MODE_PRIVATE).getAll().isEmpty());
		assertFalse(new File(viewer.getData().getPath()).exists());
		// After logout the cache is closed, so getFileCache has to throw.
		try {
			FileCache.getFileCache();
			fail("the cache is still open");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void networkReturnLogsOnAgainWithTheCacheCredentials() throws Exception {
		logOn();
		String oldToken = SessionManager.getInstance().getSessionToken();
		SessionManager.getInstance().setConnectionStatus(2);
		OfflineDashboard dashboard = Robolectric.buildActivity(OfflineDashboard.class).setup().get();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A connected broadcast while offline logs on again, using the credentials the cache
		// holds.
		app.sendBroadcast(change);
		nextStarted(DashboardActivity.class);
		assertTrue(dashboard.isFinishing());
		assertEquals(1, SessionManager.getInstance().getConnectionStatus());
		String token = SessionManager.getInstance().getSessionToken();
		// A different token shows that a fresh logon took place.
		assertFalse(token.equals(oldToken));
		assertEquals(1, APIController.GetFileservers(token).getStatus());
	}

	@Test
	public void settingsShowUseAndSpaceAndApplyANewLimit() throws Exception {
		logOn();
		// Two files of 700 KB make 1.4 MB in the cache, more than the 1 MB limit set below.
		char[] big = new char[700 * 1024];
		Arrays.fill(big, 'x');
		put("/old.txt", new String(big));
		put("/new.txt", new String(big));
		put("/kept.txt", "offline");
		ListView list = browse("/");
		open(list, "old.txt");
		open(list, "new.txt");
		open(list, "kept.txt");
		// kept.txt is kept offline, so trimming the cache has to spare it.
		cached("/", "kept.txt").saveForOffline();
		String dir = Environment.getExternalStorageDirectory().getPath();
		ShadowStatFs.registerStats(dir, 1000, 200, 250);

		SettingsActivity settings = child(SettingsActivity.class, new Intent(), Robolectric.buildActivity(DashboardActivity.class).get());
		TextView used = (TextView) settings.findViewById(R.id.settings_cache_used);
		assertEquals(settings.getString(R.string.settings_cache_used, Formatter.formatFileSize(settings, FileCache.getFileCache().getCacheUsedSpace())), used.getText().toString());
		// The device space is counted in 4096-byte blocks: 750 × 4096 = 3,072,000 and 1000 × 4096
		// = 4,096,000 bytes.
		assertEquals(settings.getString(R.string.settings_device_space, Formatter.formatFileSize(settings, 750L * 4096),
				Formatter.formatFileSize(settings, 1000L * 4096)), ((TextView) settings.findViewById(R.id.settings_device_space)).getText().toString());
		TextView limit = (TextView) settings.findViewById(R.id.settings_cache_limit);
		// The limit is in megabytes, since "1" saves 1024 × 1024 bytes below.
		assertEquals("512", limit.getText().toString());

		limit.setText("1");
		settings.findViewById(R.id.settings_btn_save).performClick();
		assertEquals(settings.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(1024 * 1024, app.getSharedPreferences(FileCache.STORAGE_PREFERENCES, Context.MODE_PRIVATE).getLong(FileCache.STORAGE_LIMIT, 0));
		// The file opened first goes, which brings 1.4 MB under 1 MB, while new.txt and the
		// offline kept.txt stay.
		assertFalse(cached("/", "old.txt").exists());
		assertTrue(cached("/", "new.txt").exists());
		assertTrue(cached("/", "kept.txt").exists());
		assertTrue(used.getText().toString().contains(Formatter.formatFileSize(settings, FileCache.getFileCache().getCacheUsedSpace())));

		// A limit that is not a number is refused, and the saved 1 MB stays.
		limit.setText("x");
		settings.findViewById(R.id.settings_btn_save).performClick();
		assertEquals(settings.getString(R.string.settings_limit_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(1024 * 1024, app.getSharedPreferences(FileCache.STORAGE_PREFERENCES, Context.MODE_PRIVATE).getLong(FileCache.STORAGE_LIMIT, 0));
	}

	@Test
	public void reportedStolenWipesTheCache() throws Exception {
		logOn();
		put("/a.txt", "secret");
		ListView list = browse("/");
		Intent viewer = open(list, "a.txt");
		File secure = cached("/", "a.txt").getSecureFile();
		// The report uses this test's installation id, which setUpDevice made new.
		assertEquals(1, APIController.ReportLost(SessionManager.getInstance().getSessionToken(), InstallationManager.id(app)).getStatus());
		((BrowserActivity) list.getContext()).refresh();
		// The wipe is done once the toast shows ErrorUtil's message for 4081.
		waitFor("wipe", () -> ErrorUtil.getError(4081)[1].equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(viewer.getData().getPath()).exists());
		assertFalse(secure.exists());
		// The wipe also deletes every database of the app.
		assertEquals(0, app.databaseList().length);
	}
}
