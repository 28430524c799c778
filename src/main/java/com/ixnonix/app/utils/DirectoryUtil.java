package com.ixnonix.app.utils;

/**
 * Path helpers for the folders of a fileserver.
 */
public class DirectoryUtil {

	/**
	 * Gives a path with one leading and one trailing slash and no doubled slashes, so that
	 * "", "/", "a", "/a" and "a//b/" become "/", "/", "/a/", "/a/" and "/a/b/". A folder is then
	 * a parent of a path exactly when it is a prefix of it.
	 */
	public static String normalize(String path) {
		// Only outer whitespace is trimmed, so " a b " gives "/a b/". Runs of two or more slashes
		// collapse to one.
		String p = ("/" + (path == null ? "" : path.trim()) + "/").replaceAll("/{2,}", "/");
		return p;
	}

	/**
	 * The longest common prefix of two strings, e.g. "/a/" for "/a/b/" and "/a/c/".
	 */
	public static String longestCommonPrefix(String a, String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		// Compares characters, not folders: "/ab/" and "/ac/" give "/a".
		while (i < n && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return a.substring(0, i);
	}
}
