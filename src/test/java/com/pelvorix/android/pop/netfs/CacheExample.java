/*
 * Walks through a typical use of the cache and prints what is cached after each step. run() resets
 * the database file, points the cache at a folder and takes the shared instance, then registers
 * one server. It fills the root and /docs listings, changes one file's size, prints folder and
 * file counts, and deletes /docs. The cache and server fields are set in run() and read by
 * print(), so print() can only be called once both exist.
 */
package com.pelvorix.android.pop.netfs;

import com.pelvorix.android.pop.netfs.SkydrvFileSystemCache.SkydrvFileCacheEntry;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: what an app does with the cache, run under Robolectric as the Android host.
 * It is left out of the default test run; `mvn -B test -Dtest=CacheExample` starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheExample {
	private SkydrvFileSystemCache cache;
	private int server;

	/**
	 * Builds a listing from paths, where a trailing slash marks a folder: "/docs/" becomes path
	 * "/docs", isDir 1, size 0. A file's size is its path length, so "/readme.txt" gets 11.
	 */
	private HashMap<String, SkydrvFileCacheEntry> listing(String... paths) {
		HashMap<String, SkydrvFileCacheEntry> v = new HashMap<String, SkydrvFileCacheEntry>();
		for (String path : paths) {
			SkydrvFileCacheEntry e = new SkydrvFileCacheEntry();
			e.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
			e.isDir = path.endsWith("/") ? 1 : 0;
			e.size = e.isDir == 1 ? 0 : path.length();
			v.put(e.path, e);
		}
		return v;
	}

	private void print(String step, int parentId) {
		System.out.println("after " + step + ":");
		HashMap<String, SkydrvFileCacheEntry> v = cache.listFile(server, parentId);
		if (v == null) {
			System.out.println("  (nothing cached)");
			return;
		}
		// Copying into a TreeMap sorts by path, so the output order does not depend on HashMap
		// order.
		for (SkydrvFileCacheEntry e : new TreeMap<String, SkydrvFileCacheEntry>(v).values()) {
			System.out.println("  " + e.path + (e.isDir == 1 ? "/ (folder, id " + e.id + ")"
					: " (" + e.size + " bytes)"));
			// Lists each entry's id as a parent to show one level deeper; a null result means
			// nothing is cached under it.
			HashMap<String, SkydrvFileCacheEntry> sub = cache.listFile(server, e.id);
			if (sub != null) {
				for (String p : new TreeMap<String, SkydrvFileCacheEntry>(sub).keySet()) {
					System.out.println("    " + p);
				}
			}
		}
	}

	@Test
	public void run() {
		File folder = new File("target/example-cache");
		// Removes the previous run's database so the example starts empty; this must happen before
		// instance() opens the file.
		new File(folder, "Skydrv_cachedb").delete();
		SkydrvFileSystemCache.setPath(folder.getAbsolutePath());
		cache = SkydrvFileSystemCache.instance();
		System.out.println("opened " + new File(folder, "Skydrv_cachedb"));

		cache.addServer("files.example.org");
		server = cache.getServerId("files.example.org");
		System.out.println("server files.example.org has id " + server);

		// Parent id 0 stands for the root listing.
		cache.updateFiles(server, 0, listing("/docs/", "/music/", "/readme.txt"), false);
		// The folder's id only exists once the root listing above has been stored, and it becomes
		// the parent for the /docs listing.
		int docs = cache.getPathId(server, "/docs");
		cache.updateFiles(server, docs, listing("/docs/a.txt", "/docs/b.txt", "/docs/old/"), false);
		print("updateFiles of / and /docs", 0);

		SkydrvFileCacheEntry readme = cache.getFile(server, "/readme.txt");
		readme.size = 2048;
		cache.udpateFile(readme);
		print("udpateFile of /readme.txt", 0);

		System.out.println("/docs holds " + cache.countSubFolders(server, docs) + " folder(s) and "
				+ cache.countSubFiles(server, docs) + " file(s); / holds "
				+ cache.countSubFolders(server, 0) + " folder(s) and "
				+ cache.countSubFiles(server, 0) + " file(s)");

		cache.deleteFile(server, "/docs");
		print("deleteFile /docs", 0);
		// Expected to print 0, because deleting /docs also removed the entries below it.
		System.out.println("/docs/a.txt has id " + cache.getPathId(server, "/docs/a.txt")
				+ " (0: not cached)");
	}
}
