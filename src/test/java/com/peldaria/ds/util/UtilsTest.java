/*
 * Tests the small utilities: zipping a HAR recording with its history data files and unpacking it
 * in memory or to a folder, gzip detection and offset unzip, MIME lookups, and a date round trip.
 * It also covers JSONP escaping, byte-array splitting and search, stream copying, and the
 * bandwidth limit. The zip and bandwidth tests touch shared state, the history folder in the
 * working directory and the static NetworkEmulation fields, and restore it in finally.
 */
package com.peldaria.ds.util;

import static org.junit.jupiter.api.Assertions.*;

import com.peldaria.ds.config.JSONP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	@Test
	void recordingIsZippedAndUnzippedBothWays(@TempDir Path dest) throws Exception {
		// mkdir returns false when history already exists, so only a folder made here is removed
		// at the end.
		boolean madeHistory = new File("history").mkdir();
		File folder = new File("history/zip-test-" + System.nanoTime());
		String entry = folder.getPath().replace(File.separator, "/") + "/data1.dat";
		JSONObject har = new JSONObject("{log:{entries:[{comment:'\u00e9'}]}}");
		try {
			folder.mkdir();
			Files.write(Paths.get(entry), new byte[] { 1, 2, 3 });
			byte[] zip = ZipManager.zipIt(har, new HashSet<>(Collections.singleton(entry)));
			// The source file is deleted before unzipping, so its return proves unzipIt recreated
			// it from the archive.
			new File(entry).delete();
			folder.delete();

			// The in-memory unzip returns the HAR and restores data files at their relative paths,
			// but writes no Record.har into the working directory.
			assertEquals(har.toString(), ZipManager.unzipIt(zip).toString());
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(Paths.get(entry)));
			assertFalse(new File("Record.har").exists());

			Files.write(dest.resolve("r.zip"), zip);
			// Unzipping to a folder writes Record.har there and puts the data file under the same
			// relative path inside it.
			assertEquals(har.toString(), ZipManager.unzipIt(dest + "/r.zip", dest + "/out").toString());
			assertTrue(Files.exists(dest.resolve("out/Record.har")));
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(dest.resolve("out/" + entry)));

			// A listed file that does not exist makes zipIt fail with a FileNotFoundException that
			// names the path.
			FileNotFoundException e = assertThrows(FileNotFoundException.class,
					() -> ZipManager.zipIt(har, new HashSet<>(Collections.singleton("history/none.dat"))));
			assertTrue(e.getMessage().contains("history/none.dat"));
		} finally {
			new File(entry).delete();
			folder.delete();
			if (madeHistory)
				new File("history").delete();
		}
	}

	@Test
	void gzipRoundTrip() {
		byte[] zipped = GZipUtils.zip("<html>x</html>".getBytes());
		assertTrue(GZipUtils.isCompressed(zipped, 0));
		assertFalse(GZipUtils.isCompressed("<html>".getBytes(), 0));
		// The gzip bytes are copied three places in, to check that isCompressed and unzip honour
		// the start offset.
		byte[] shifted = new byte[zipped.length + 3];
		System.arraycopy(zipped, 0, shifted, 3, zipped.length);
		assertEquals("<html>x</html>", new String(GZipUtils.unzip(shifted, 3)));
	}

	@Test
	void mimeLookups() {
		// Parameters after ';' are ignored, and an unknown or null type falls back to dat.
		assertEquals("html", MimeUtils.getExtension("text/html; charset=UTF-8"));
		assertEquals("jpeg", MimeUtils.getExtension("image/jpeg"));
		assertEquals("txt", MimeUtils.getExtension("text/plain"));
		assertEquals("csv", MimeUtils.getExtension("text/csv"));
		assertEquals("image/png", MimeUtils.getMime("png"));
		assertEquals("dat", MimeUtils.getExtension("application/x-unknown"));
		assertEquals("dat", MimeUtils.getExtension(null));
		assertEquals("application/javascript", MimeUtils.getMime("js"));
		// getMime gives application/octet-stream for PDF, whereas getMimeOrNull gives null for an
		// unknown extension.
		assertEquals("application/octet-stream", MimeUtils.getMime("PDF"));
		assertNull(MimeUtils.getMimeOrNull("nope"));
	}

	@Test
	void datesJsonpAndSplitting() throws Exception {
		Date d = new Date(1700000000123L);
		// The milliseconds, 123 included, survive the trip through format and parse.
		assertEquals(d.getTime(), DateUtils.parse(DateUtils.format(d)));
		// Strings are quoted with backslash, quote and newline escaped, while numbers and null go
		// in bare.
		assertEquals("cb(\"a\\\\b \\\"q\\\"\\n\");", new JSONP("cb", "a\\b \"q\"\n").toString());
		assertEquals("cb(5);", new JSONP("cb", 5).toString());
		assertEquals("cb(null);", new JSONP("cb", null).toString());

		byte[] body = "xx--B\r\none\r\n--B\r\ntwo\r\n--B--\r\n".getBytes();
		// Each piece is a start and end index into body. The "xx" before the first delimiter is
		// not a piece, and the closing "--B--" does not begin a third one.
		ArrayList<Pair<Integer, Integer>> pieces = ByteArraySplitter.getPieces(body, "--B\r\n", 2);
		assertEquals(2, pieces.size());
		assertTrue(ByteArraySplitter.compareBytes(body, pieces.get(0).first, pieces.get(0).second, "one\r\n".getBytes()));
		assertTrue(ByteArraySplitter.compareBytes(body, pieces.get(1).first, pieces.get(1).second, "two\r\n".getBytes()));
		byte[] unclosed = "--B\r\none\r\n--B\r\ntwo".getBytes();
		// Without a closing delimiter, the last piece runs to the end of the array.
		pieces = ByteArraySplitter.getPieces(unclosed, "--B\r\n", 0);
		assertEquals(2, pieces.size());
		assertTrue(ByteArraySplitter.compareBytes(unclosed, pieces.get(1).first, pieces.get(1).second, "two".getBytes()));
		// firstUsage returns the index just past the first match. B\r\n starts at 4, so the result
		// is 7. In aaab the match starts at 1 after a false start at 0, giving 4. It returns -1
		// when there is no match.
		assertEquals(7, ByteArraySplitter.firstUsage(body, 0, "B\r\n".getBytes()));
		assertEquals(-1, ByteArraySplitter.firstUsage(body, 0, "three".getBytes()));
		assertEquals(4, ByteArraySplitter.firstUsage("aaab".getBytes(), 0, "aab".getBytes()));
	}

	@Test
	void streamsAndBandwidthLimit() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// streamAndClose returns the number of bytes copied.
		assertEquals(3000, StreamUtils.streamAndClose(new ByteArrayInputStream(new byte[3000]), out));
		assertEquals(3000, out.size());
		// 1023 ASCII characters put the first two-byte é at bytes 1023 and 1024, straddling the
		// 1024-byte mark.
		String across = new String(new char[1023]).replace('\0', 'x') + "\u00e9t\u00e9";
		assertEquals(across, StreamUtils.readStream(new ByteArrayInputStream(across.getBytes("UTF-8"))));

		// local.test is excluded, so only other hosts get throttled once a rate is set.
		NetworkEmulation.excludeNetworkEmulation("local.test");
		NetworkEmulation.bytesPerMSec = 20;
		try {
			assertTrue(NetworkEmulation.needsNetworkEmulation("remote.test"));
			assertFalse(NetworkEmulation.needsNetworkEmulation("local.test"));
			out.reset();
			long start = System.currentTimeMillis();
			// 4000 of the 4100 bytes are written. At 20 bytes per millisecond that takes about 200
			// ms, and the assertion requires at least 150.
			HttpStreamHandler.streamWithBandwithLimit(true, out, new byte[4100], 4000, 100);
			assertTrue(System.currentTimeMillis() - start >= 150);
			assertEquals(4000, out.size());
		} finally {
			// Putting the rate back to 0 turns emulation off for every host, as the last assertion
			// shows.
			NetworkEmulation.bytesPerMSec = 0;
		}
		assertFalse(NetworkEmulation.needsNetworkEmulation("remote.test"));
	}
}
