/*
 * Keeps a per-account SQLCipher database listing files cached on disk, keyed by server, path and
 * name, with access and update times and an offline flag, and manages those files, a public view
 * folder and temp files. The call order is setContext, then initialize, which derives a secret
 * from the credentials, hands it to Encryption, and opens the database with it. getFileCache
 * returns that instance or throws, and shutdown trims the cache, empties the public folder and
 * closes the database. CachedFile ties one row to its encrypted file, whose name is a hash of the
 * row's key. cleanUp evicts files not marked offline, least recently accessed first, until usage
 * is under the stored limit.
 */
package com.ixnonix.app.caching;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ixnonix.app.R;
import com.ixnonix.app.crypto.Encryption;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.Fileserver;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class FileCache {
	/**
	 * Set by initialize, read by getFileCache and cleared by shutdown; a second initialize call
	 * replaces the instance.
	 */
	private static volatile FileCache _fileCache;
	/**
	 * Must be set through setContext before initialize or any directory helper, because they all
	 * dereference it.
	 */
	private static Context _context;
	private SQLiteDatabase _db;
	private SharedPreferences settings;
	private String secret;

	/**
	 * 1024 * 1024 * 512 = 536,870,912 bytes, which still fits in int arithmetic before widening to
	 * long.
	 */
	public static final long DEFAULT_STORAGE_LIMIT = (1024 * 1024 * 512);
	
	public static final String STORAGE_PREFERENCES = "StoragePreferences";
	/**
	 * Byte limit stored in the STORAGE_PREFERENCES file; cleanUp uses the default when the key is
	 * absent.
	 */
	public static final String STORAGE_LIMIT = "storageLimit";
	private String email;
	private String password;
	
	public static void setContext(final Context context) {
		_context = context;
	}

	public static FileCache initialize(final String email, final String password) {
		_fileCache = new FileCache(email, password);
		return _fileCache;
	}
	
	private FileCache() {
		throw new RuntimeException("Illegal entry point.");
	}
	
	private FileCache(final String email, final String password) {
		setEmail(email);
		setPassword(password);
		// The same secret keys both Encryption and the database passphrase below.
		secret = LocalAuthHelper.getSecret(email, password, _context);
		settings = _context.getSharedPreferences(STORAGE_PREFERENCES, Context.MODE_PRIVATE);
		
		Encryption.init(secret);		
		// SQLCipher's native libraries must be loaded before any database is opened.
		SQLiteDatabase.loadLibs(_context);		
		// The file name depends only on the email and the appendix, so each account gets its own
		// database file.
		File dbfile = _context.getDatabasePath(Encryption.md5(email + LocalAuthHelper.getAppendix()) + ".cache.db"); 
		// Creates the databases directory so openOrCreateDatabase can create the file.
		dbfile.getParentFile().mkdirs();
		
		try {
			SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
				@Override public void preKey(final SQLiteDatabase database) {}
				@Override public void postKey(final SQLiteDatabase database) {
					// Runs after keying, so SQLCipher can upgrade a database written in an older
					// file format in place.
					database.rawExecSQL("PRAGMA cipher_migrate;");
				}
			};
			
			_db = SQLiteDatabase.openOrCreateDatabase(dbfile, secret, null, hook);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs on every open; the implicit SQLite rowid serves as the file id read by the queries
		// below.
		_db.execSQL("create table if not exists cachedFiles (name TEXT, path TEXT, server TEXT, offline INTEGER, access INTEGER, updated INTEGERfile BLOB)");
		
		getPublicDir().mkdirs();
		getCacheDir().mkdirs();
	}
	
	/**
	 * Throws both before initialize and after shutdown.
	 */
	public static synchronized FileCache getFileCache() {
		if (_fileCache == null) {
			throw new RuntimeException("File cache not initialized.");
		}
		return _fileCache;
	}
	
	public static void shutdown() {
		if(_fileCache != null) {
			// cleanUp queries the database, so it must run before the close below.
			_fileCache.cleanUp();
			cleanPublicFiles();
			if (_fileCache._db != null)
				_fileCache._db.close();
		}
		_fileCache = null;
	}
	
	/**
	 * Re-queries every row and sums the sizes of their secure files; File.length gives 0 for a
	 * missing file, so rows without a file add nothing.
	 */
	public long getCacheUsedSpace() {
		long size = 0;
		
		List<CachedFile> files = getCachedFiles();
		for (int i = 0; i < files.size(); i++) {
			size += files.get(i).getSecureFile().length();
		}
		
		return size;
	}
	
	public static long getDeviceTotal() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are cast to long before multiplying: 4,000,000 blocks of 4096 bytes is
		// 16,384,000,000, well past the int maximum.
		return ((long)stat.getBlockCount() * (long)stat.getBlockSize());
	}
	
	public static long getDeviceUsableSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
	}

	public static long getDeviceUsedSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The block difference is widened to long by the subtraction, so the product is computed
		// in long.
		return (((long)stat.getBlockCount() - stat.getAvailableBlocks()) * (long)stat.getBlockSize());
	}
	
	public static File getPublicDir() {
		File sdcard;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
			sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		} else { 
			sdcard = Environment.getExternalStorageDirectory();
		}

		// Resolves to <downloads>/<lowercased, URI-encoded app name>/view; Uri.encode escapes
		// characters such as spaces.
		return new File(sdcard.getAbsolutePath() + "/" + Uri.encode(_context.getResources().getString(R.string.app_name).toLowerCase()) + "/view");
	}
	
	public static File getCacheDir() {
		File dir;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// getExternalCacheDir can return null when external storage is unavailable.
			dir = _context.getExternalCacheDir();
		} else {
			dir = _context.getCacheDir();
		}
		return dir;
	}
	
	public List<Fileserver> getFileservers() {
		List<Fileserver> fileservers = new ArrayList<Fileserver>();
		return fileservers;
	}

	// deletes leftover .tmp files in the cache directory
	public static void cleanUpCacheTempfiles() {
		File dir = getCacheDir();

		if (dir.isDirectory()) { 
			String[] files = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(final File dir, final String filename) {
					// Matches the names produced by CachedFile.getSecureTempFile.
					return filename.endsWith(".tmp");
				}
			});
			// list returns null when the directory cannot be read.
			if (files != null) {
				for (int i = 0; i < files.length; i++) { 
					new File(dir, files[i]).delete();
				}
			}
		}
	}
	
	// cleans up the cache directory
	public void cleanUp() {		
		long storageLimit = settings.getLong(STORAGE_LIMIT, DEFAULT_STORAGE_LIMIT);
		long used = getCacheUsedSpace();

		// Only rows with offline = 0 are candidates, oldest access first, so offline files are
		// never evicted and usage can stay above the limit.
		List<CachedFile> tempFiles = getTemporaryFiles();
		int i = 0;
		// Usage is recomputed after each delete. With a 100 MB limit, 130 MB used and candidates
		// of 20 MB and 15 MB, the first delete leaves 110 MB and the second leaves 95 MB, which
		// stops the loop.
		while (i < tempFiles.size() && used > storageLimit) {
			tempFiles.get(i).delete();
			used = getCacheUsedSpace();
			i++;
		}
	}

	public static void cleanPublicFiles() {		
		File dir = getPublicDir();
		if (dir.isDirectory()) { 
			String[] files = dir.list();
			// Deletes only direct entries; File.delete fails on a non-empty subdirectory.
			for (int i = 0; i < files.length; i++) { 
				new File(dir, files[i]).delete();
			}
		}
	}
	
	public List<CachedFile> getCachedFiles() {
		List<CachedFile> cachedFiles = new ArrayList<CachedFile>();
		Cursor cur = null;
		try {
			cur = _db.rawQuery("select rowid, server, path, name, access, updated, offline from cachedFiles", null);
			// An empty result returns an empty list; moveToFirst is needed before the first read.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					// Every row is built with exists = true; an offline value of 1 maps to true
					// and any other value to false.
					cachedFiles.add( new CachedFile(cur.getInt(0) , cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4), cur.getLong(5), (cur.getInt(6) == 1 ? true : false), true));
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return cachedFiles;
	}
	
	public List<CachedFile> getTemporaryFiles() {
		List<CachedFile> cachedFiles = new ArrayList<CachedFile>();
		Cursor cur = null;
		try {
			// The ascending access order is the eviction order used by cleanUp.
			cur = _db.rawQuery("select rowid, server, path, name, access, updated, offline from cachedFiles where offline = 0 order by access asc", null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					cachedFiles.add( new CachedFile(cur.getInt(0) ,cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4), cur.getLong(5), (cur.getInt(6) == 1 ? true : false), true));
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return cachedFiles;
	}
		
	public List<String> getVaults() {
		List<String> vaults = new ArrayList<String>();
		Cursor cur = null;
		try {
			// Grouping returns each distinct server label once.
			cur = _db.rawQuery("select server from cachedFiles group by server", null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					vaults.add(cur.getString(0));
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return vaults;
	}
	
	public List<CachedFile> getCachedFilesAtPath(final String vault, final String path) {
		List<CachedFile> cachedFiles = new ArrayList<CachedFile>();
		Cursor cur = null;
		try {
			// Stored paths end with a slash, so the caller passes the folder without one: "/docs"
			// matches rows stored as "/docs/".
			cur = _db.rawQuery("select rowid, server, path, name, access, updated, offline from cachedFiles where server = ? and path = ?", new String[] {vault, path + "/" });
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					cachedFiles.add( new CachedFile(cur.getInt(0) ,cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4), cur.getLong(5), (cur.getInt(6) == 1 ? true : false), true));
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return cachedFiles;
	}
	
	public List<String> getCachedFoldersAtPath(final String vault, final String path) {
		Set<String> folders = new HashSet<String>();
		Cursor cur = null;
		try {
			cur = _db.rawQuery("select path from cachedFiles " +
					"where server = ? and path like ?", new String[] { vault, path + "/%" });

			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					// For path "/a" and a row path "/a/b/c/", the substring is "/b/c/", the split
					// gives ["", "b", "c"], and "b" is added. A row at "/a/" splits to fewer than
					// two parts and is skipped, so only subfolders are collected.
					String[] filePath = cur.getString(0).substring(path.length()).split("/");
					if(filePath.length > 1) {
						folders.add(filePath[1]);
					}
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		// The set removes duplicates, and the returned order is not defined.
		return new ArrayList<String>(folders);
	}

	public List<CachedFile> getOfflineFiles() {
		List<CachedFile> offlineFiles = new ArrayList<CachedFile>();
		
		Cursor cur = null;
		try {
			cur = _db.rawQuery("select distinct rowid, server, path, name, access, updated, offline from cachedFiles where offline = 1 order by name", null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				do {
					offlineFiles.add( new CachedFile(cur.getInt(0) ,cur.getString(1), cur.getString(2), cur.getString(3), cur.getLong(4), cur.getLong(5), (cur.getInt(6) == 1 ? true : false), true));
				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}		
		return offlineFiles;
	}
		
	public boolean isAvailableOffline(final FileInfo file, final String user, final String server) {
		// The constructor queries the database, so the result reflects the row's offline flag at
		// call time.
		CachedFile cachedFile = new CachedFile(server, file.getPath(), file.getName());
		return cachedFile.isAvailableOffline();
	}
	
	public CachedFile getCachedFile(final String fileserverLabel, final String path, final String name) {
		return new CachedFile(fileserverLabel, path, name);
	}
	
	public class CachedFile {
		private boolean _exists;
		private long _access;
		private long _updated;
		private boolean _offline;
		private String _filePath;
		private String _fileName;
		private String _fileserverLabel;
		private int _fileId;
		
		/**
		 * Uses the first matching row; with no match, _exists and _offline stay false and _access,
		 * _updated and _fileId stay 0.
		 */
		public CachedFile(final String fileserverLabel, final String filePath, final String fileName) {
			_filePath = filePath;
			_fileName = fileName;
			_fileserverLabel = fileserverLabel;
			_exists = false;
			_access = 0;
			_offline = false;

			Cursor cur = null;
			try {
				cur = _db.rawQuery("select distinct access, updated, offline, rowid from cachedFiles where name = ? and path = ? and server = ?", new String[] { _fileName, _filePath, _fileserverLabel });
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					_access = cur.getLong(0);
					_updated = cur.getLong(1);
					_offline = (cur.getInt(2) == 1 ? true : false);
					_exists = true;
					_fileId = cur.getInt(3);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null)
					cur.close();
			}
		}
		
		public String getSecureFileName() {
			// The same server, path and name always map to the same file name, and a fixed suffix
			// is hashed in with them.
			return Encryption.md5(_fileserverLabel + ":" + _filePath + ":" + _fileName + ":" + "39xckldsefwqf0efe3") + ".cache";
		}
		
		public File getSecureFile() {
			return new File(getCacheDir(), getSecureFileName());
		}
		
		public File getSecureTempFile() {
			// The .tmp suffix is what cleanUpCacheTempfiles removes.
			return new File(getCacheDir(), getSecureFileName() + ".tmp");
		}

		/**
		 * Runs no query; the caller supplies the row's values.
		 */
		public CachedFile(final int fileId, final String fileserverLabel, final String filePath, final String fileName, final long access, final long updated, final boolean offline, final boolean exists) {
			_filePath = filePath;
			_fileName = fileName;
			_fileserverLabel = fileserverLabel;
			_exists = exists;
			_access = access;
			_updated = updated;
			_offline = offline;
			_fileId = fileId;
		}
		
		public int getFileId() {
			return _fileId;
		}
		
		public String getPath() {
			return _filePath;
		}
		public String getName() {
			return _fileName;
		}
		public long getAccessTime() {
			return _access;
		}
		
		public long getSize() {
			File file = getSecureFile();
			
			if (file.exists()) {
				return file.length();
			} else {
				return 0;
			}
		}
		
		public String getFileserverLabel() {
			return _fileserverLabel;
		}

		public File getPublicFileHandle() {
			// Only the file name is used, so equally named files from different paths or servers
			// share one public handle.
			return new File(FileCache.getPublicDir() + "/" + _fileName);
		}				

		public void finalizeSecureFile() {
			
			// This removes the old rows and any existing secure file, so content written to the
			// secure file before this call is deleted too.
			delete();
			
			ContentValues content = new ContentValues();
			content.put("name", _fileName);
			content.put("path", _filePath);
			content.put("server", _fileserverLabel);
			content.put("access", new Date().getTime());
			content.put("updated", new Date().getTime());
			// The boolean is stored as 1 or 0, matching the offline = 1 and offline = 0 queries.
			content.put("offline", _offline);
			_db.insert("cachedFiles", null, content);			
		}
		
		public void delete() {
			// Removes every row with this name, path and server, duplicates included.
			_db.execSQL("delete from cachedFiles where name = ? and path = ? and server = ?", new String[] { _fileName, _filePath, _fileserverLabel });
			File secureFile = getSecureFile();
			if(secureFile.exists()) {
				secureFile.delete();
			}
		}
		
		public void saveForOffline() {
			ContentValues args = new ContentValues();
			_offline = true;
			
			args.put("offline", 1);
			// update returns the number of rows changed; 0 means no row exists yet, so one is
			// inserted as offline with current timestamps and no secure file.
			if (_db.update("cachedFiles", args, "name = ? and path = ? and server = ?", new String[] { _fileName, _filePath, _fileserverLabel }) == 0) {
				ContentValues content = new ContentValues();
				content.put("name", _fileName);
				content.put("path", _filePath);
				content.put("server", _fileserverLabel);
				content.put("access", new Date().getTime());
				content.put("updated", new Date().getTime());
				content.put("offline", 1);
				_db.insert("cachedFiles", null, content);
			}					
		}
		public void doNotSaveForOffline() {
			ContentValues args = new ContentValues();
			_offline = false;
			args.put("offline", 0);
			// With no matching row, nothing changes in the database; only the in-memory flag is
			// cleared.
			_db.update("cachedFiles", args, "name = ? and path = ? and server = ?", new String[] { _fileName, _filePath, _fileserverLabel });
		}
		
		/**
		 * Requires both a row found when this object was built and a non-empty secure file; a
		 * zero-length file is deleted and counts as absent, while its row stays.
		 */
		public boolean exists() {
			if (_exists) {
				File secureFile = getSecureFile();
				if (secureFile.exists()) {
					if (secureFile.length() == 0) {
						secureFile.delete();
					} else {
						return true;
					}
				}
			}
			return false;
		}
		public boolean isAvailableOffline() {
			return _offline;
		}

		public long getUpdated() {
			return _updated;
		}		
	}
	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}
}
