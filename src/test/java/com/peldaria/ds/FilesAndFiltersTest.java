/*
 * Checks two pieces of configuration against expected results. The first test reads URL filter
 * settings out of a nested JSON document. The second resolves placeholder paths against a stack of
 * base folders in the local file manager, then saves and lists files in a temporary directory. The
 * two tests share no state.
 */
package com.peldaria.ds;

import static org.junit.jupiter.api.Assertions.*;

import com.peldaria.ds.file.FileManager;
import com.peldaria.ds.file.LocalFileSystemManager;
import com.peldaria.ds.model.URLFilterConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesAndFiltersTest {

	@Test
	void filterSettingsAreReadFromJson() {
		// The JSON holds global query-name, query-regex, path and domain filters, two perDomains
		// entries (the second has no domain), and the https exclude, block and ignore lists. The
		// Java literal "\\\\.gif$" is \\.gif$ in the JSON text, which JSON decodes to \.gif$.
		URLFilterConfig c = new URLFilterConfig(new JSONObject("{history:{filter:{"
				+ "global:{query:{name:['sid'],regex:['^utm_']},path:{regex:['\\\\.gif$']},domains:[{key:'cdn.test',values:['v1','v2']}]},"
				+ "perDomains:[{domain:'a.test',path:{regex:['/x']},query:{name:['t'],regex:['^r']}},{path:{regex:['/ignored']}}]},"
				+ "https:{exclude:{domains:['bank.test'],urls:['https://u.test/']},block:{domains:['ads.test'],urls:['https://b.test/']},"
				+ "ignoreUrlsToInject:['https://i.test/']}}}"));
		assertEquals(Collections.singleton("sid"), c.filterByParamName);
		assertEquals(Collections.singleton("^utm_"), c.filterByParamRegex);
		assertEquals(Collections.singleton("\\.gif$"), c.filterByPathRegex);
		assertEquals("cdn.test", c.filterByDomains.get(0).first);
		assertEquals(2, c.filterByDomains.get(0).second.size());
		// Two perDomains entries carry a path regex, yet only one is kept: the entry without a
		// domain is not counted.
		assertEquals(1, c.filterByDomainPathRegex.size());
		assertEquals("/x", c.filterByDomainPathRegex.get(0).second);
		assertEquals("a.test", c.filterByDomainParamName.get(0).first);
		assertEquals("^r", c.filterByDomainParamRegex.get(0).second);
		assertEquals(Collections.singleton("bank.test"), c.excudeHttpsServers);
		assertEquals(Collections.singleton("https://u.test/"), c.excludeHttpsUrls);
		assertEquals(Collections.singleton("ads.test"), c.blockHttpsServers);
		assertEquals(Collections.singleton("https://b.test/"), c.blockHttpsUrls);
		assertEquals(Collections.singleton("https://i.test/"), c.urlsExclude);

		// A document with only a global query name still parses, and it leaves the https lists as
		// empty sets.
		URLFilterConfig partial = new URLFilterConfig(new JSONObject("{history:{filter:{global:{query:{name:['sid']}},perDomains:[]}}}"));
		assertEquals(Collections.singleton("sid"), partial.filterByParamName);
		assertTrue(partial.excudeHttpsServers.isEmpty());
	}

	@Test
	void filesAreFoundRelativeToTheBaseFolder(@TempDir Path dir) throws Exception {
		LocalFileSystemManager fm = new LocalFileSystemManager();
		// Separators are turned into forward slashes so the expected strings match on any
		// platform.
		String base = dir.toString().replace(File.separator, "/");
		// Two folders are pushed, and placeholders resolve against the one pushed last, as the
		// later pops show.
		fm.pushBaseFolder("/outer");
		fm.pushBaseFolder(base);
		// Both {ds} and {mds} map to the top base folder. A bare name with no placeholder also
		// goes under it, whether or not the file exists.
		assertEquals(base + "/a.txt", fm.getFullPath("{ds}/a.txt"));
		assertEquals(base + "/b.txt", fm.getFullPath("{mds}/b.txt"));
		assertEquals(base + "/missing.txt", fm.getFullPath("missing.txt"));
		assertEquals("{ds}", fm.getReplacement("{ds}/a.txt").first);
		// getReplacement gives the placeholder at the head of the path as first, or null when the
		// path has none.
		assertNull(fm.getReplacement("a.txt"));
		fm.saveFile(fm.getFullPath("{ds}/a.txt"), "hi".getBytes());
		Files.createDirectory(dir.resolve("sub"));
		// An absolute path that is already the base comes back unchanged.
		assertEquals(base, fm.getFullPath(base));
		assertEquals("hi", new String(Files.readAllBytes(dir.resolve("a.txt"))));
		// The listing has two entries, the saved a.txt and the sub folder, and getFileDetails
		// labels each by its full path as File or Folder.
		assertEquals(2, fm.getFiles(base).size());
		assertEquals(FileManager.File, fm.getFileDetails(base).get(base + "/a.txt"));
		assertEquals(FileManager.Folder, fm.getFileDetails(base).get(base + "/sub"));
		// A folder that does not exist lists as empty rather than throwing.
		assertTrue(fm.getFiles(base + "/none").isEmpty());
		// The first pop exposes the outer folder; the second leaves no base, and {ds} then falls
		// back to ".".
		fm.popBaseFolder();
		assertEquals("/outer/a.txt", fm.getFullPath("{ds}/a.txt"));
		fm.popBaseFolder();
		assertEquals("./a.txt", fm.getFullPath("{ds}/a.txt"));
	}
}
