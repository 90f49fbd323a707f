package se.elnolia.cello.support.control;

import java.io.File;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The entries of a class path, split at the path separator.
 */
class ClasspathIterator implements Iterator {
	private final StringTokenizer entries;

	ClasspathIterator(String classpath) {
		// StringTokenizer skips empty entries, so "a::b" gives a, then b.
		entries = new StringTokenizer(classpath, File.pathSeparator);
	}

	public boolean hasNext() {
		return entries.hasMoreTokens();
	}

	public Object next() {
		// Past the last entry this throws NoSuchElementException.
		return entries.nextToken();
	}
}
