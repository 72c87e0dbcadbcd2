/*
 * Robolectric tests that pin down what SkydrvFileSystemCache stores. The static block deletes the
 * database file before any test runs, and open() fetches the shared instance before each test. The
 * tests cover the schema and version row, server ids, trailing-slash handling, listings and
 * subtree deletion. They also cover how a sync merges, appends, replaces or drops rows, and
 * recursive counts. entry() builds a bare entry, and sync() stores a whole folder listing and
 * reads it back.
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvorix.android.pop.netfs.SkydrvFileSystemCache.SkydrvFileCacheEntry;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * instance() keeps one static instance for the whole run, so every test opens the same folder and
 * works on a server name of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SkydrvFileSystemCacheTest {
	private static final String DIR = new File("target/test-cache").getAbsolutePath();

	static {
		new File(DIR, "Skydrv_cachedb").delete();
	}

	private SkydrvFileSystemCache cache;

	@Before
	public void open() {
		SkydrvFileSystemCache.setPath(DIR);
		cache = SkydrvFileSystemCache.instance();
	}

	/**
	 * Adding a name that already exists keeps its id, as job2 asserts.
	 */
	private int server(String name) {
		cache.addServer(name);
		return cache.getServerId(name);
	}

	private static SkydrvFileCacheEntry entry(String path, int isDir, int size, String urlId) {
		SkydrvFileCacheEntry e = new SkydrvFileCacheEntry();
		e.path = path;
		e.isDir = isDir;
		e.size = size;
		e.url_id = urlId;
		return e;
	}

	/** Syncs folder parentId's listing to the given entries, and returns the folder's map. */
	private HashMap<String, SkydrvFileCacheEntry> sync(int sid, int parentId, boolean append,
			SkydrvFileCacheEntry... entries) {
		// Entries are keyed by path, so if two share a path the last one wins.
		HashMap<String, SkydrvFileCacheEntry> v = new HashMap<String, SkydrvFileCacheEntry>();
		for (SkydrvFileCacheEntry e : entries) {
			v.put(e.path, e);
		}
		cache.updateFiles(sid, parentId, v, append);
		// Returns the listing read back from the cache, so callers see stored ids and values
		// rather than the objects they passed in.
		return cache.listFile(sid, parentId);
	}

	@Test
	public void job1_opensDatabaseWithTablesAndVersion() {
		assertSame(cache, SkydrvFileSystemCache.instance());
		File file = new File(DIR, "Skydrv_cachedb");
		assertTrue(file.exists());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// Expects all three tables to exist in the file.
		Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN"
				+ " ('server_id','file_cache','cachedb_version')", null);
		c.moveToFirst();
		assertEquals(3, c.getInt(0));
		c.close();
		// The version table holds exactly one row, with value 1.
		c = db.rawQuery("SELECT dbver FROM cachedb_version", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void job2_serversAreAddedFoundAndDeleted() {
		int alpha = server("job2-alpha");
		int beta = server("job2-beta");
		assertTrue(alpha != 0 && beta != 0 && alpha != beta);
		cache.addServer("job2-alpha");
		assertEquals(alpha, cache.getServerId("job2-alpha"));
		// An unknown server name yields id 0.
		assertEquals(0, cache.getServerId("job2-unknown"));

		SkydrvFileCacheEntry file = entry("/a.txt", 0, 1, null);
		file.serverId = alpha;
		cache.addFile(file);
		// Deleting a server is expected to drop its file rows too, while leaving other servers in
		// place.
		cache.delServer("job2-alpha");
		assertEquals(0, cache.getServerId("job2-alpha"));
		assertNull(cache.getFile(alpha, "/a.txt"));
		assertEquals(beta, cache.getServerId("job2-beta"));

		// A re-added name gets a fresh id rather than its old one.
		int again = server("job2-alpha");
		assertTrue(again != 0 && again != alpha);
		cache.delServer("job2-alpha");
		assertEquals(0, cache.getServerId("job2-alpha"));
	}

	@Test
	public void job3_fileEntriesAreKeptWithoutTrailingSlash() {
		int sid = server("job3");
		SkydrvFileCacheEntry dir = entry("/docs/", 1, 0, "u1");
		dir.serverId = sid;
		cache.addFile(dir);
		// The trailing slash given to addFile is stripped, and lookups accept the path with or
		// without it.
		int id = cache.getPathId(sid, "/docs");
		assertTrue(id != 0);
		assertEquals(id, cache.getPathId(sid, "/docs/"));
		assertEquals("/docs", cache.getFile(sid, id).path);
		assertEquals(id, cache.getFile(sid, "/docs/").id);

		SkydrvFileCacheEntry changed = cache.getFile(sid, id);
		changed.size = 42;
		changed.url_id = null;
		cache.udpateFile(changed);
		SkydrvFileCacheEntry got = cache.getFile(sid, "/docs");
		assertEquals(42, got.size);
		// A null url_id is expected to read back as an empty string.
		assertEquals("", got.url_id);
		assertEquals(0, cache.getPathId(sid, "/none"));
	}

	@Test
	public void job4_listFileIsKeyedByPathOrNull() {
		int sid = server("job4");
		HashMap<String, SkydrvFileCacheEntry> map = sync(sid, 0, false, entry("/a", 0, 1, "x"),
				entry("/b", 1, 0, "y"));
		assertEquals(2, map.size());
		assertEquals(1, map.get("/b").isDir);
		// A folder with no cached children lists as null, not as an empty map.
		assertNull(cache.listFile(sid, map.get("/b").id));
	}

	@Test
	public void job5_deletingAFolderRemovesItsWholeTree() {
		int sid = server("job5");
		int root = sync(sid, 0, false, entry("/d", 1, 0, "d"), entry("/keep", 0, 1, "k"))
				.get("/d").id;
		int sub = sync(sid, root, false, entry("/d/s", 1, 0, "s"), entry("/d/f", 0, 1, "f"))
				.get("/d/s").id;
		int deep = sync(sid, sub, false, entry("/d/s/deep", 1, 0, "t")).get("/d/s/deep").id;
		sync(sid, deep, false, entry("/d/s/deep/z", 0, 1, "z"));

		// With false, the test expects everything below /d/s to be removed while /d/s itself is
		// kept.
		cache.deleteEntry(sid, cache.getFile(sid, sub), false);
		assertNotNull(cache.getFile(sid, "/d/s"));
		assertNull(cache.getFile(sid, "/d/s/deep/z"));

		// Deleting by path, here with a trailing slash, removes the folder and its whole subtree,
		// but the sibling /keep remains.
		cache.deleteFile(sid, "/d/");
		for (String gone : new String[] { "/d", "/d/s", "/d/f", "/d/s/deep" }) {
			assertEquals(gone, 0, cache.getPathId(sid, gone));
		}
		assertNotNull(cache.getFile(sid, "/keep"));
	}

	@Test
	public void job6_syncUpdatesChangedEntriesWithoutUrlId() {
		int sid = server("job6");
		sync(sid, 0, false, entry("/a.txt", 0, 10, "ua"), entry("/b.txt", 0, 5, null));
		int id = cache.getPathId(sid, "/a.txt");
		// The second sync repeats the first unchanged. The third changes both sizes and clears
		// url_id, and the existing rows are expected to be updated in place, so /a.txt keeps its
		// id.
		sync(sid, 0, false, entry("/a.txt", 0, 10, "ua"), entry("/b.txt", 0, 5, null));
		HashMap<String, SkydrvFileCacheEntry> map = sync(sid, 0, false,
				entry("/a.txt", 0, 11, null), entry("/b.txt", 0, 6, null));
		assertEquals(11, map.get("/a.txt").size);
		assertEquals("", map.get("/a.txt").url_id);
		assertEquals(id, map.get("/a.txt").id);
		assertEquals(6, map.get("/b.txt").size);
	}

	@Test
	public void job6_appendKeepsAndSyncRemovesMissingPaths() {
		int sid = server("job6-append");
		sync(sid, 0, false, entry("/a", 0, 1, "a"), entry("/b", 0, 1, "b"));
		// With append true, /c is added and /a and /b stay, giving 3.
		assertEquals(3, sync(sid, 0, true, entry("/c", 0, 1, "c")).size());
		// Without append, paths missing from the new listing are dropped, leaving only /c.
		HashMap<String, SkydrvFileCacheEntry> map = sync(sid, 0, false, entry("/c", 0, 1, "c"));
		assertEquals(1, map.size());
		assertNotNull(map.get("/c"));
	}

	@Test
	public void job6_fileThatBecameAFolderReplacesTheRow() {
		int sid = server("job6-kind");
		sync(sid, 0, false, entry("/x", 0, 7, "x"));
		// When /x turns from a file into a folder, it still occupies one row, now with isDir 1 and
		// size 0.
		HashMap<String, SkydrvFileCacheEntry> map = sync(sid, 0, false, entry("/x", 1, 0, "x"));
		assertEquals(1, map.size());
		assertEquals(1, map.get("/x").isDir);
		assertEquals(0, map.get("/x").size);
	}

	@Test
	public void job7_countsFoldersAndFilesInTheWholeTree() {
		int sid = server("job7");
		int docs = sync(sid, 0, false, entry("/docs", 1, 0, "d")).get("/docs").id;
		int sub = sync(sid, docs, false, entry("/docs/a.txt", 0, 1, "a"),
				entry("/docs/b.txt", 0, 1, "b"), entry("/docs/sub", 1, 0, "s")).get("/docs/sub").id;
		sync(sid, sub, false, entry("/docs/sub/c.txt", 0, 1, "c"), entry("/docs/sub/d.txt", 0, 1, "d"),
				entry("/docs/sub/e.txt", 0, 1, "e"), entry("/docs/sub/deep", 1, 0, "p"));
		// Counts go through the whole tree under /docs but leave /docs itself out: the folders sub
		// and deep make 2, and the files a, b, c, d and e make 5.
		assertEquals(2, cache.countSubFolders(sid, docs));
		assertEquals(5, cache.countSubFiles(sid, docs));
	}
}
