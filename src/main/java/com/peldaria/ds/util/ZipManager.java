package com.peldaria.ds.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ZipManager {

	private static final String recordFile = "Record.har";

	/**
	 * Each file path is used as both the entry name and the read path. Record.har is written last,
	 * indented by one space.
	 */
	public static byte[] zipIt(JSONObject har, HashSet<String> files)
			throws Exception {
		byte[] buffer = new byte[1024];
		FileInputStream in = null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (String file : files) {
			ZipEntry ze = new ZipEntry(file);
			zos.putNextEntry(ze);
			in = new FileInputStream(file);
			try {
				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
			} finally {
				// The file is opened before the try, so a missing file ends in the
				// FileNotFoundException that names it.
				in.close();
			}
		}

		ZipEntry ze = new ZipEntry(ZipManager.recordFile);
		zos.putNextEntry(ze);
		zos.write(har.toString(1).getBytes());
		zos.closeEntry();
		zos.close();
		return bos.toByteArray();
	}

	private static void extractFile(ZipInputStream in, String file)
			throws IOException {
		final int BUFFER = 4096;
		byte data[] = new byte[BUFFER];
		try (FileOutputStream fos = new FileOutputStream(new File(file));
				BufferedOutputStream out = new BufferedOutputStream(fos)) {
			int count = -1;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}
		}
	}

	/**
	 * Writes entries under the current directory, skipping directories and names starting with
	 * "__MACOSX" or ".". Record.har is parsed into the return value and then deleted. Returns null
	 * if it is not present.
	 */
	public static JSONObject unzipIt(byte[] data) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ZipInputStream zin = new ZipInputStream(bis);
		ZipEntry entry;
		JSONObject record = null;
		while ((entry = zin.getNextEntry()) != null) {
			String name = entry.getName();
			if (!entry.isDirectory() && !name.startsWith("__MACOSX")
					&& !name.startsWith(".")) {
				// skip entries that would be written outside the working directory
				if (!new File(name).getCanonicalFile().toPath()
						.startsWith(new File(".").getCanonicalFile().toPath()))
					continue;
				// Parent directories are created, so nested entry names such as history/... work.
				if (new File(name).getParentFile() != null)
					new File(name).getParentFile().mkdirs();
				extractFile(zin, name);
				if (recordFile.equals(name)) {// HAR file
					File recordF = new File(recordFile);
					record = new JSONObject(
							StreamUtils.readStream(new FileInputStream(recordF)));
					recordF.delete();
				}
			}
		}
		zin.close();
		return record;
	}

	/**
	 * Extracts everything under dest, turning backslashes into "/" first. Returns Record.har
	 * parsed, or null if it is not present; the file stays in dest.
	 */
	public static JSONObject unzipIt(String src, String dest) throws Exception {
		JSONObject record = null;
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(src))) {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String name = dest + '/' + entry.getName().replace("\\", "/");
				// skip entries that would be written outside the destination
				if (!new File(name).getCanonicalFile().toPath()
						.startsWith(new File(dest).getCanonicalFile().toPath()))
					continue;
				if (entry.isDirectory())
					new File(name).mkdirs();
				else {
					new File(name).getParentFile().mkdirs();
					extractFile(zin, name);
					if (recordFile.equals(entry.getName()))
						record = new JSONObject(StreamUtils.readStream(new File(name)));
				}
			}
		}
		return record;
	}
}
