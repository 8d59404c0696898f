/*
 * Splits a byte buffer into (start, length) ranges separated by a delimiter string, as multipart
 * bodies are cut at boundary lines. getPieces bounds its scan with the closing form of the
 * delimiter and uses matches to find each delimiter. The other methods are standalone byte
 * searches, comparisons and printing.
 */
package com.peldaria.ds.util;

import java.util.ArrayList;
import java.util.Iterator;

public class ByteArraySplitter {
	/**
	 * Scans forward from offset and returns the first position where the string's default-charset
	 * bytes match in full, or -1.
	 */
	private static int getAppearanceOffset(byte[] bytes, String str, int offset) {
		byte[] bytes2 = str.getBytes();
		int size = bytes.length;
		while (offset < size) {
			if (matches(bytes, bytes2, offset)) {

				return offset;
			}
			offset++;
		}
		return -1;
	}

	/**
	 * @param initOffset [initOffset, end)
	 */
	public static ArrayList<Pair<Integer,Integer>> getPieces(byte[] bytes, String str, int initOffset) {

		// The closing delimiter keeps all but the last two characters of str and appends "--", so
		// "--ab\r\n" becomes "--ab--".
		String strLast = str.substring(0, str.length() - 2) + "--";
		byte[] bytes2 = str.getBytes();
		ArrayList<Pair<Integer, Integer>> elements = new ArrayList<Pair<Integer, Integer>>();

		int end = getAppearanceOffset(bytes, strLast, initOffset);
		// without the closing boundary the last part runs to the end of the data
		if (end == -1) {
			end = bytes.length;
		}
		int i = initOffset;
		int start = initOffset;
		// Each delimiter hit closes the current piece and starts the next right after the
		// delimiter; an empty gap, such as two delimiters back to back, adds nothing.
		while (i < end) {
			if (matches(bytes, bytes2, i)) {
				if (i != start) {
					elements.add(new Pair<Integer, Integer>(start, i - start));
				}
				start = i + bytes2.length;
			}
			i++;
		}

		// The tail after the last delimiter becomes the final piece unless it is empty.
		if (start != end) {
			elements.add(new Pair<Integer, Integer>(start, end - start));
		}

		return elements;
	}

	public static int firstUsage(byte[] bytes, int init, byte[] snippet) {
		int i, j;
		i = init;
		j = 0;
		final int size2 = snippet.length;
		final int size = bytes.length;
		while (i < size && j != size2) {
			if (snippet[j] == bytes[i++]) {
				j++;
			} else {
				// a mismatch starts again one byte after where the partial match began
				i -= j;
				j = 0;
			}
		}

		// Returns the index just past the match, not its start: snippet "bc" in "abcd" from 0
		// yields 3.
		return j == size2 ? i : -1;
	}

	public static boolean matches(byte[] bytes, byte[] bytes2, int init) {
		int end = init + bytes2.length;
		if (end > bytes.length) {
			return false;
		}
		int j = 0;
		for (int i = init; i < end; i++) {
			if (bytes2[j++] != bytes[i]) {
				return false;
			}
		}

		return true;
	}

	public static void printStrings(byte[] rawData, ArrayList<Pair<Integer, Integer>> elements) {
		Iterator<Pair<Integer, Integer>> i = elements.iterator();
		while (i.hasNext()) {
			Pair<Integer, Integer> p = i.next();
			System.out.print("'" + new String(rawData, p.first, p.second) + "' ");
		}
		System.out.println();
	}

	public static boolean compareBytes(byte[] rawData, int init, int size, byte[] expected) {

		// Unequal sizes fail at once; otherwise rawData[init, init+size) is compared byte by byte
		// with expected.
		if (expected.length != size) {
			return false;
		}
		size += init;
		int j = 0;
		for (int i = init; i < size; i++) {
			if (rawData[i] != expected[j++]) return false;
		}
		return true;
	}
}
