package com.peldaria.ds.util;

import java.io.Closeable;

public class SocketUtils {

	/**
	 * Closes each socket or stream given, skipping nulls and ignoring errors on close.
	 */
	public static void closeAll(Closeable... items) {
		for (Closeable item : items) {
			if (item == null)
				continue;
			// A failing close does not stop the remaining items from being closed.
			try {
				item.close();
			} catch (Exception e) {
			}
		}
	}
}
