/*
 * Keeps a local SQLite cache of remote file listings, grouped per server and linked into a tree
 * through each row's parent_id. setPath must run before instance() for a database to be opened;
 * instance() then creates the tables, and server names are turned into integer ids through
 * server_table plus a static in-memory map. Entries are added, read, updated and deleted by server
 * id and row id or path. updateFiles merges a freshly fetched folder listing into the cached
 * children of that folder. deleteEntry and countSubsNumber walk the parent_id tree recursively.
 */
package com.pelvorix.android.pop.netfs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * db stays null on the fallback objects that instance() hands out when it cannot open the
 * database, so the db == null checks make most methods return early with 0, null or no change.
 */
public class SkydrvFileSystemCache {
	private static final String dbname = "Skydrv_cachedb";

	private static final String server_table = "server_id";
	private static final String filecache_table = "file_cache";
	private static final String version_table = "cachedb_version";

	private static final String COLUMN_ID = "id";
	private static final String COLUMN_SERVER = "server";
	private static final String COLUMN_SERVER_ID = "server_id";
	private static final String COLUMN_PID = "parent_id";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_ISDIR = "isdir";
	private static final String COLUMN_HASH = "hash";
	private static final String COLUMN_MTIME = "mtime";
	private static final String COLUMN_SIZE = "size";
	private static final String COLUMN_CTIME = "checktime";
	private static final String COLUMN_DIR_TYPE = "dir_type";
	private static final String COLUMN_URL = "url";
	private static final String COLUMN_PRESENT = "present";
	private static final String COLUMN_URL_ID = "urlid";
	private static final String COLUMN_DB_VERSION = "dbver";

	/**
	 * One file_cache row. isDir and present are stored as 0/1 ints, and the code tests isDir == 1
	 * for folders. An id, serverId or parentId of 0 is also the value the lookups return for "not
	 * found".
	 */
	public static class SkydrvFileCacheEntry {
		public int id = 0;
		public int serverId = 0;
		public int parentId = 0;
		public String path = null;
		public int isDir = 0;
		public String hash = null;
		public int mtime = 0;
		public int size = 0;
		public int checktime = 0;
		public int dir_type = 0;
		public int present = 0;
		public String url_id = null;
		public String url = null;
	}

	/**
	 * Written into cachedb_version by getDBVersion the first time that table is empty.
	 */
	private static final int DB_VERSION = 1;

	private SQLiteDatabase db = null;

	/**
	 * Directory ending in "/", set by setPath. instance() opens or creates dbpath + dbname.
	 */
	private static String dbpath = null;
	private static SkydrvFileSystemCache inst = null;

	private SkydrvFileSystemCache() {
	}

	/**
	 * Maps a server name to its server_table id across all instances. Writes are synchronized on
	 * the map itself.
	 */
	private static HashMap<String, Integer> server_ids = new HashMap<String, Integer>();

	/**
	 * For example, "/data/app" gives "/data/app/Skydrv_cachedb" as the database file. Once inst is
	 * set, a later call no longer changes the database in use.
	 */
	public static void setPath(String path) {
		dbpath = path + "/";
	}

	/**
	 * On an empty table, inserts DB_VERSION and returns 0, so the first run reports 0 and later
	 * runs read 1. Errors are printed and yield 0. inst.db must already be open.
	 */
	private static int getDBVersion() {
		int version = 0;
		Cursor c = null;
		try {
			c = inst.db.query(version_table, new String[] { COLUMN_DB_VERSION },
					null, null, null, null, null);
			if (c == null || c.getCount() == 0) {
				String sql = "INSERT INTO " + version_table + " ("
						+ COLUMN_DB_VERSION + ") values(" + DB_VERSION + ")";
				inst.db.execSQL(sql);
				return version;
			}
			c.moveToFirst();
			version = c.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return version;
	}

	private static void updateDatabase(int from) {

	}

	/**
	 * Creates the tables first, because getDBVersion queries version_table and would fail if it
	 * did not exist yet. The UNIQUE constraint on server makes a second insert of the same name
	 * throw inside execSQL.
	 */
	private static void createFileCacheTables() {
		String sql = "CREATE TABLE IF NOT EXISTS " + server_table + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_SERVER
				+ " TEXT UNIQUE)";
		inst.db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS " + filecache_table + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY," + COLUMN_SERVER_ID
				+ " INTEGER," + COLUMN_PATH + " TEXT," + COLUMN_ISDIR
				+ " INTEGER," + COLUMN_HASH + "  TEXT," + COLUMN_MTIME
				+ "  INTEGER," + COLUMN_PID + "  INTEGER," + COLUMN_CTIME
				+ " INTEGER," + COLUMN_SIZE + " INTEGER," + COLUMN_DIR_TYPE
				+ " TEXT," + COLUMN_PRESENT + " INTEGER," + COLUMN_URL_ID
				+ " TEXT," + COLUMN_URL + " TEXT" + ")";
		inst.db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS " + version_table + " ("
				+ COLUMN_DB_VERSION + " INTEGER UNIQUE)";
		inst.db.execSQL(sql);

		int db_version = getDBVersion();
		updateDatabase(db_version);
	}

	/**
	 * Synchronized, so only one thread opens the database. When dbpath is unset, it returns a
	 * db-less object without storing it in inst, so a call after setPath can still open the file.
	 * On failure inst is left null and a db-less object is returned, so the next call tries again.
	 */
	public synchronized static SkydrvFileSystemCache instance() {
		if (inst == null) {
			if (dbpath == null) {
				return new SkydrvFileSystemCache();
			}

			File path = null;
			try {
				path = new File(dbpath);
				if (!path.exists()) {
					path.mkdirs();
				}

				inst = new SkydrvFileSystemCache();
				inst.db = SQLiteDatabase.openOrCreateDatabase((dbpath + dbname),
						null);
				// Second attempt: remove the file and open it afresh. If that also gives null,
				// inst is cleared and null is returned.
				if (inst.db == null) { // try to delete and then recreate
					File dbfile = new File(dbpath + dbname);
					dbfile.delete();
					inst.db = SQLiteDatabase.openOrCreateDatabase(
							(dbpath + dbname), null);
					if (inst.db == null) {
						inst = null;
						return null;
					}
				}
				// Must follow the assignment of inst.db, since table creation goes through
				// inst.db.
				createFileCacheTables();
			} catch (SQLiteDiskIOException e) {
				// A disk I/O error closes the handle, drops inst and calls delete on the
				// directory, which succeeds only if the directory is empty.
				if (inst.db != null) {
					inst.db.close();
					inst.db = null;
				}
				inst = null;
				path.delete();
				e.printStackTrace();
				return new SkydrvFileSystemCache();
			} catch (Exception e) {
				// As after a disk error, inst is dropped so the next call tries to open again.
				if (inst != null && inst.db != null) {
					inst.db.close();
				}
				inst = null;
				e.printStackTrace();
				return new SkydrvFileSystemCache();
			}

		}
		return inst;
	}

	/**
	 * Makes a quoted SQL value by wrapping s in double quotes and doubling any double quote inside
	 * it. For example, a"b becomes "a""b". A null becomes an empty quoted value. Every text value
	 * written into SQL in this class passes through here.
	 */
	private String qstring(String s) {
		if (s == null)
			return "\"\"";
		else
			return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Drops the map entry before deleting the rows, so getServerId does not keep returning the old
	 * id. This removes the server row and all of its file_cache rows. An unknown server (id 0)
	 * changes nothing.
	 */
	public void delServer(String server) {
		if (db == null) {
			return;
		}
		int id = getServerId(server);
		if (id != 0) {
			synchronized (server_ids) {
				server_ids.remove(server);
			}
			try {
				String sql = "DELETE FROM " + server_table + " WHERE "
						+ COLUMN_ID + "=" + id;
				db.execSQL(sql);

				sql = "DELETE FROM " + filecache_table + " WHERE "
						+ COLUMN_SERVER_ID + "=" + id;
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * SQLite assigns the id. A duplicate name breaks the UNIQUE constraint, and the exception is
	 * printed and ignored. Callers then read the id through getServerId.
	 */
	public void addServer(String server) {
		if (db == null) {
			return;
		}

		String server_value = qstring(server);

		try {
			String sql = "INSERT INTO " + server_table + " (" + COLUMN_SERVER
					+ ") values(" + server_value + ")";
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the id from the map, or else looks it up. It returns 0 for no database, an unknown
	 * server or a query error. Only ids that are found get cached, so a server added later is
	 * found on the next call.
	 */
	public int getServerId(String server) {
		if (db == null) {
			return 0;
		}

		// server_ids is static; delServer drops a deleted server's id from it.
		Integer id = server_ids.get(server);
		if (id != null) {
			return id;
		}

		String server_value = qstring(server);

		Cursor c = null;
		try {
			c = db.query(server_table, new String[] { COLUMN_ID },
					COLUMN_SERVER + "=" + server_value, null, null, null, null);
			if (c == null || c.getCount() == 0) {
				return 0;
			}
			c.moveToFirst();
			id = c.getInt(0);
			synchronized (server_ids) {
				server_ids.put(server, id);
			}
			return id;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return 0;
	}

	/**
	 * Removes one trailing slash unless the path is just "/", matching how addFile stores paths:
	 * "/docs/" looks up "/docs". path must not be null. Returns the row id, or 0 when there is no
	 * match.
	 */
	public int getPathId(int serverId, String path) {
		if (db == null) {
			return 0;
		}

		String path_value = qstring(path.length() > 1 && path.endsWith("/") ? path
				.substring(0, path.length() - 1) : path);

		Cursor c = null;
		try {
			c = db.query(filecache_table, new String[] { COLUMN_ID },
					COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_PATH
							+ "=" + path_value, null, null, null, null);
			if (c == null || c.getCount() == 0) {
				return 0;
			}
			c.moveToFirst();
			return c.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return 0;
	}

	/**
	 * Normalizes entry.path in place, so the caller's object changes. entry.id is ignored and
	 * SQLite assigns a new one. No uniqueness is enforced on path, so adding the same path twice
	 * stores two rows.
	 */
	public void addFile(SkydrvFileCacheEntry entry) {
		if (db == null) {
			return;
		}
		if (entry == null || entry.path == null) {
			return;
		}
		if (entry.path.length() > 1 && entry.path.endsWith("/")) {
			entry.path = entry.path.substring(0, entry.path.length() - 1);
		}

		String sql = "INSERT INTO " + filecache_table + " (" + COLUMN_SERVER_ID
				+ "," + COLUMN_PATH + "," + COLUMN_ISDIR + "," + COLUMN_HASH
				+ "," + COLUMN_MTIME + "," + COLUMN_SIZE + "," + COLUMN_PID
				+ "," + COLUMN_CTIME + "," + COLUMN_DIR_TYPE + "," + COLUMN_URL
				+ "," + COLUMN_PRESENT + "," + COLUMN_URL_ID + ") values("
				+ entry.serverId + "," + qstring(entry.path) + ","
				+ entry.isDir + "," + qstring(entry.hash) + "," + entry.mtime
				+ "," + entry.size + "," + entry.parentId + "," + entry.checktime
				+ "," + entry.dir_type + "," + qstring(entry.url) + "," + entry.present
				+ "," + qstring(entry.url_id) + ")";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the direct children of parentId, keyed by path. It gives null, not an empty map,
	 * when there are none or on error. Rows sharing a path collapse into the last one read.
	 */
	public HashMap<String, SkydrvFileCacheEntry> listFile(int serverId,
			int parentId) {
		if (db == null) {
			return null;
		}

		Cursor c = null;
		try {
			c = db.query(filecache_table, new String[] { COLUMN_ID,
					COLUMN_PATH, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME,
					COLUMN_SIZE, COLUMN_CTIME, COLUMN_DIR_TYPE, COLUMN_URL, COLUMN_PRESENT, COLUMN_URL_ID},
					COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_PID
							+ "=" + parentId, null, null, null, null);
			if (c == null || c.getCount() == 0) {
				return null;
			}

			HashMap<String, SkydrvFileCacheEntry> v = new HashMap<String, SkydrvFileCacheEntry>();
			for (boolean hasNext = c.moveToFirst(); hasNext; hasNext = c
					.moveToNext()) {
				SkydrvFileCacheEntry entry = new SkydrvFileCacheEntry();
				entry.id = c.getInt(0);
				entry.serverId = serverId;
				entry.parentId = parentId;
				entry.path = c.getString(1);
				entry.isDir = c.getInt(2);
				entry.hash = c.getString(3);
				entry.mtime = c.getInt(4);
				entry.size = c.getInt(5);
				entry.checktime = c.getInt(6);
				entry.dir_type = c.getInt(7);
				entry.url = c.getString(8);
				entry.present = c.getInt(9);
				entry.url_id = c.getString(10);

				v.put(entry.path, entry);
			}
			return v;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Finds the row by serverId and entry.id, so id must come from the database, for example via
	 * getFile or the id copied in updateFiles. isDir and serverId are not changed, so a type
	 * change needs a delete and re-add instead.
	 */
	public void udpateFile(SkydrvFileCacheEntry entry) {
		if (db == null) {
			return;
		}
		if (entry == null || entry.path == null) {
			return;
		}
		if (entry.path.length() > 1 && entry.path.endsWith("/")) {
			entry.path = entry.path.substring(0, entry.path.length() - 1);
		}

		try {
			String sql = "UPDATE " + filecache_table + " SET " + COLUMN_MTIME
					+ "=" + entry.mtime + "," + COLUMN_SIZE + "=" + entry.size
					+ "," + COLUMN_HASH + "=" + qstring(entry.hash) + ","
					+ COLUMN_CTIME + "=" + entry.checktime + "," + COLUMN_PID
					+ "=" + entry.parentId + "," + COLUMN_PATH + "="
					+ qstring(entry.path) + "," + COLUMN_URL + "="
					+ qstring(entry.url) + "," + COLUMN_DIR_TYPE + "="
					+ entry.dir_type + "," + COLUMN_PRESENT + "="
					+ entry.present + "," + COLUMN_URL_ID + "="
					+ qstring(entry.url_id) + " WHERE " + COLUMN_SERVER_ID
					+ "=" + entry.serverId + " AND " + COLUMN_ID + "="
					+ entry.id;
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up a single row by its id. It returns null when there is no database, no such row or
	 * an error.
	 */
	public SkydrvFileCacheEntry getFile(int serverId, int pathid) {
		if (db == null) {
			return null;
		}

		Cursor c = null;
		try {
			c = db.query(filecache_table, new String[] { COLUMN_PATH,
					COLUMN_PID, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME,
					COLUMN_SIZE, COLUMN_CTIME, COLUMN_DIR_TYPE, COLUMN_URL, COLUMN_PRESENT, COLUMN_URL_ID},
					COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_ID
							+ "=" + pathid, null, null, null, null);
			if (c == null || c.getCount() == 0) {
				return null;
			}
			if (!c.moveToFirst()) {
				return null;
			}
			SkydrvFileCacheEntry entry = new SkydrvFileCacheEntry();
			entry.id = pathid;
			entry.serverId = serverId;
			entry.path = c.getString(0);
			entry.parentId = c.getInt(1);
			entry.isDir = c.getInt(2);
			entry.hash = c.getString(3);
			entry.mtime = c.getInt(4);
			entry.size = c.getInt(5);
			entry.checktime = c.getInt(6);
			entry.dir_type = c.getInt(7);
			entry.url = c.getString(8);
			entry.present = c.getInt(9);
			entry.url_id = c.getString(10);
			return entry;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Same lookup by path. The path is normalized first, and that trimmed form is what the
	 * returned entry.path holds. path must not be null.
	 */
	public SkydrvFileCacheEntry getFile(int serverId, String path) {
		if (db == null) {
			return null;
		}
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		Cursor c = null;
		try {
			c = db.query(filecache_table, new String[] { COLUMN_ID, COLUMN_PID,
					COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME, COLUMN_SIZE,
					COLUMN_CTIME, COLUMN_DIR_TYPE, COLUMN_URL, COLUMN_PRESENT, COLUMN_URL_ID},
					COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_PATH
							+ "=" + qstring(path), null, null, null, null);
			if (c == null || c.getCount() == 0) {
				return null;
			}
			if (!c.moveToFirst()) {
				return null;
			}
			SkydrvFileCacheEntry entry = new SkydrvFileCacheEntry();
			entry.id = c.getInt(0);
			entry.serverId = serverId;
			entry.path = path;
			entry.parentId = c.getInt(1);
			entry.isDir = c.getInt(2);
			entry.hash = c.getString(3);
			entry.mtime = c.getInt(4);
			entry.size = c.getInt(5);
			entry.checktime = c.getInt(6);
			entry.dir_type = c.getInt(7);
			entry.url = c.getString(8);
			entry.present = c.getInt(9);
			entry.url_id = c.getString(10);
			return entry;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * There is no db null check here. Children are listed before the bulk delete of rows whose
	 * parent is entry.id, because listFile would find nothing afterwards. Child folders then
	 * recurse with delentry false, since their own rows are already gone and only their
	 * descendants remain.
	 */
	public void deleteEntry(int serverId, SkydrvFileCacheEntry entry,
			boolean delentry) {
		if (delentry) {
			String sql = "DELETE FROM " + filecache_table + " WHERE "
					+ COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_ID
					+ "=" + entry.id;
			db.execSQL(sql);
		}
		if (entry.isDir == 1) {
			HashMap<String, SkydrvFileCacheEntry> v = listFile(serverId,
					entry.id);
			String sql = "DELETE FROM " + filecache_table + " WHERE "
					+ COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_PID
					+ "=" + entry.id;
			db.execSQL(sql);
			if (v == null) {
				return;
			}
			Iterator<Map.Entry<String, SkydrvFileCacheEntry>> iter = v.entrySet()
					.iterator();
			while (iter.hasNext()) {
				SkydrvFileCacheEntry child = iter.next().getValue();
				if (child.isDir == 1) {
					deleteEntry(serverId, child, false);
				}
			}
		}
	}

	/**
	 * Deletes the row found at path together with its whole subtree. An unknown path does nothing.
	 */
	public void deleteFile(int serverId, String path) {
		SkydrvFileCacheEntry entry = getFile(serverId, path);
		if (entry != null) {
			deleteEntry(serverId, entry, true);
		}
	}

	/*
	 * update the cache entries in @v; @old is the duplication for a folder's
	 * old entries
	 */
	public void updateFiles(int serverId, int parentId,
			HashMap<String, SkydrvFileCacheEntry> old,
			HashMap<String, SkydrvFileCacheEntry> v, boolean append) {
		// update the new files to file cache
		if (v != null) {
			// Each entry in v is forced to this serverId and parentId, so the caller's entries are
			// changed in place. Then each is added, updated or replaced depending on its
			// counterpart in old.
			Iterator<Map.Entry<String, SkydrvFileCacheEntry>> iter = v.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SkydrvFileCacheEntry> e = iter.next();
				String path = e.getKey();
				SkydrvFileCacheEntry old_entry;
				SkydrvFileCacheEntry new_entry = e.getValue();
				new_entry.serverId = serverId;
				new_entry.parentId = parentId;
				if (old == null) {
					old_entry = null;
				} else {
					old_entry = old.get(path);
				}
				if (old_entry != null) {
					if (old_entry.isDir == new_entry.isDir) {
						// url_id is compared as stored, so null and empty are the same.
						// Changes to hash, url or checktime alone do not cause an update.
						if (new_entry.size != old_entry.size
								|| !qstring(new_entry.url_id)
										.equals(qstring(old_entry.url_id))
								|| new_entry.present != old_entry.present
								|| new_entry.dir_type != old_entry.dir_type
								|| new_entry.mtime != old_entry.mtime) {
							// Reuses the cached row id so udpateFile rewrites that row instead of
							// needing a new one.
							new_entry.id = old_entry.id;
							udpateFile(new_entry);
						}
					} else {
						// A change between file and folder removes the old row and its subtree,
						// then inserts the new entry under a fresh id.
						deleteEntry(old_entry.serverId, old_entry, true);
						addFile(new_entry);
					}
					// Taking matched paths out of old leaves only the entries missing from v,
					// which the loop below deletes.
					old.remove(path);
				} else {
					addFile(new_entry);
				}
			}
		}
		// delete no longer existing files
		if (old != null && !append) {
			// Skipped when append is set, so a partial listing only adds and updates. old is
			// emptied of matches above but not cleared here.
			Iterator<Map.Entry<String, SkydrvFileCacheEntry>> iter = old
					.entrySet().iterator();
			while (iter.hasNext()) {
				SkydrvFileCacheEntry entry = iter.next().getValue();
				deleteEntry(entry.serverId, entry, true);
			}
		}
	}

	/**
	 * Reads the cached children of parentId into a map, which is empty rather than null when there
	 * are none, then merges v into them. For example, with cached {a, b}, v = {b, c} and append
	 * false: b is updated if it changed, c is added and a is deleted. A query error returns early
	 * and changes nothing.
	 */
	public void updateFiles(int serverId, int parentId,
			HashMap<String, SkydrvFileCacheEntry> v, boolean append) {
		if (db == null) {
			return;
		}
		HashMap<String, SkydrvFileCacheEntry> old = new HashMap<String, SkydrvFileCacheEntry>();
		// find all the old files in file cache
		Cursor c = null;
		try {
			c = db.query(filecache_table, new String[] { COLUMN_ID,
					COLUMN_PATH, COLUMN_ISDIR, COLUMN_HASH, COLUMN_MTIME,
					COLUMN_SIZE, COLUMN_CTIME, COLUMN_DIR_TYPE, COLUMN_URL, COLUMN_PRESENT, COLUMN_URL_ID },
					COLUMN_SERVER_ID + "=" + serverId + " AND " + COLUMN_PID
							+ "=" + parentId, null, null, null, null);
			if (c != null && c.getCount() != 0) {
				for (boolean hasNext = c.moveToFirst(); hasNext; hasNext = c
						.moveToNext()) {
					SkydrvFileCacheEntry entry = new SkydrvFileCacheEntry();
					entry.id = c.getInt(0);
					entry.serverId = serverId;
					entry.parentId = parentId;
					entry.path = c.getString(1);
					entry.isDir = c.getInt(2);
					entry.hash = c.getString(3);
					entry.mtime = c.getInt(4);
					entry.size = c.getInt(5);
					entry.checktime = c.getInt(6);
					entry.dir_type = c.getInt(7);
					entry.url = c.getString(8);
					entry.present = c.getInt(9);
					entry.url_id = c.getString(10);

					old.put(entry.path, entry);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		updateFiles(serverId, parentId, old, v, append);
	}

	/**
	 * Counts the rows under pathId at any depth that match cond. The recursion depth equals the
	 * depth of the folder tree. Example with countSubFiles: folder 5 holds file f and folder d,
	 * and d holds file g. f gives 0+1, d gives its nested 1 (for g) + 0, so the total is 2.
	 * Errors, including a null db, are printed and give 0.
	 */
	public int countSubsNumber(int serverid, int pathId, String cond) {
		Cursor c = null;

		int total = 0;
		try {
			// cond is pasted into the SQL unchanged and must be a full, valid expression, as
			// countSubFolders and countSubFiles pass. Folders are read too, to descend into them;
			// the second column tells whether a row matches cond.
			c = db.query(filecache_table, new String[] { COLUMN_ID, cond },
					COLUMN_SERVER_ID + "=" + serverid + " AND (" + cond + " OR " + COLUMN_ISDIR
							+ "=1) AND " + COLUMN_PID + "=" + pathId, null, null, null, null);
			if (c == null || c.getCount() == 0) {
				return 0;
			}
			for (boolean hasNext = c.moveToFirst(); hasNext; hasNext = c
					.moveToNext()) {
				final int subId = c.getInt(0);
				// Each row adds its nested total, and 1 when it matches cond itself.
				total += countSubsNumber(serverid, subId, cond) + c.getInt(1);
			}
			return total;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return 0;
	}

	/**
	 * Counts folders at every depth below pathId, not including pathId itself.
	 */
	public int countSubFolders(int serverid, int pathId) {
		return countSubsNumber(serverid, pathId, COLUMN_ISDIR + "=1");
	}

	/**
	 * Counts non-folder rows at every depth below pathId.
	 */
	public int countSubFiles(int serverid, int pathId) {
		return countSubsNumber(serverid, pathId, COLUMN_ISDIR + "=0");
	}

}
