package com.ixnonix.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixnonix.app.activities.BrowserActivity;
import com.ixnonix.app.activities.BrowserActivityGroup;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A vault reached behind the billing check (NOTES.md): signed in with the file cache, a paid
 * fileserver with its permissions loaded, its folder shown in the Files tab's group.
 */
@Config(shadows = LicensedRsa.class)
public abstract class VaultTest extends AppTest {

	protected String email;
	protected String name;
	protected Children group;

	/** Starts the group's children as LocalActivityManager does on a device (not on SDK 35 here). */
	static class Children extends LocalActivityManager {
		final Activity group;
		Activity current;

		Children(Activity group) {
			// Single mode, as ActivityGroup asks for it.
			super(group, true);
			this.group = group;
		}

		@Override
		public Window startActivity(String id, Intent intent) {
			try {
				ActivityController<? extends Activity> c = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// The parent is set before create, so the child sees the group as its parent from
				// the start.
				shadowOf(c.get()).setParent(group);
				// Runs the child's lifecycle through resume, postCreate included.
				current = c.create().start().postCreate(null).resume().get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			return current.getWindow();
		}

		@Override
		public Activity getCurrentActivity() {
			return current;
		}
	}

	protected Fileserver vault() throws Exception {
		email = account("secret1");
		String token = signIn(email, "secret1");
		// The certificate is downloaded before the file cache is set up with the same email and
		// password.
		LocalAuthHelper.downloadCertificate(email, token, RuntimeEnvironment.getApplication());
		FileCache.initialize(email, "secret1");
		name = server.createFileserver(email, "Docs", null);
		// Only a paid vault opens; an unpaid one shows the not-paid dialog.
		server.setPaid(name, true);
		return fileserver(token);
	}

	/** The vault as GetFileservers gives it, with permissions as FileserverListAdapter loads them. */
	protected Fileserver fileserver(String token) {
		for (Fileserver fs : APIController.GetFileservers(token).getFileservers()) {
			if (fs.getName().equals(name)) {
				// Permissions of the root folder, set and flagged as loaded, so a tap need not
				// wait.
				fs.setPermissions(new ArrayList<>(APIController.GetPermissions(name, "/").getPermissions()));
				fs.setPermissionsWhereLoadedOnListView(true);
				return fs;
			}
		}
		throw new AssertionError("no fileserver " + name);
	}

	protected Path files() {
		return server.getDataDir().resolve("fileservers").resolve(name).resolve("files");
	}

	/** Opens a folder in the group as FileserversActivity does and waits for its list. */
	protected BrowserActivity browse(Fileserver fs, String path) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("parentServer", fs);
		// The group is built but never set up; its children start only through Children.
		BrowserActivityGroup g = Robolectric.buildActivity(BrowserActivityGroup.class).get();
		group = new Children(g);
		// Replaces the group's private manager, so children start through Children.
		Field lam = ActivityGroup.class.getDeclaredField("mLocalActivityManager");
		lam.setAccessible(true);
		lam.set(g, group);
		group.startActivity(name + ":" + path, intent);
		return (BrowserActivity) shown();
	}

	/** The group's current child once its folder is listed. */
	protected Activity shown() {
		Activity b = group.current;
		// An empty folder shows browse_empty and may never get an adapter.
		waitFor("the list", () -> ((ListView) b.findViewById(R.id.browse_list)).getAdapter() != null
				|| b.findViewById(R.id.browse_empty).getVisibility() == View.VISIBLE);
		return b;
	}

	protected static ListView rows(Activity a, int id) {
		ListView list = a.findViewById(id);
		// A fixed 480x800 layout makes the rows real children; only rows that fit are counted.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	protected static String texts(Activity a) {
		return texts(a, R.id.browse_list);
	}

	/** The rows as the user reads them, "name|size" each; every row shows a date. */
	protected static String texts(Activity a, int id) {
		ListView list = rows(a, id);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row without a date fails, whatever its name and size.
			assertFalse(((TextView) row.findViewById(R.id.browse_date)).getText().toString().isEmpty());
			out.add(((TextView) row.findViewById(R.id.browse_title)).getText() + "|" + ((TextView) row.findViewById(R.id.browse_size)).getText());
		}
		return String.join(",", out);
	}

	/** The titles that a long press on a row offers. */
	protected static List<String> contextMenu(Activity a, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// No target view; the position serves as both position and id.
		a.onCreateContextMenu(menu, a.findViewById(R.id.browse_list), new AdapterView.AdapterContextMenuInfo(null, position, position));
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	protected static void choose(Activity a, String title, int position) {
		// A plain RoboMenuItem has no menu info, so it is supplied here.
		a.onContextItemSelected(new RoboMenuItem() {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		}.setTitle(title));
	}

	/** Types into the latest name dialog and presses OK. */
	protected static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
