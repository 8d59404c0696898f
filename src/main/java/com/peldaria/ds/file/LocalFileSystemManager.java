/*
 * Implements the file manager directly on the local file system: names are returned unchanged,
 * saves overwrite the target, and listings return the immediate children of a folder with
 * backslashes turned into forward slashes. Because requiresDS reports only paths that do not
 * exist, the base class prefixes only missing paths with the base folder.
 */
package com.peldaria.ds.file;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class LocalFileSystemManager extends FileManager {

	@Override
	public boolean requiresDS(String baseFolder) {
		File f = new File(baseFolder);
		// For example, if "img/a.png" is missing from the working directory, getFullPath rewrites
		// it to sit under the base folder.
		return !f.exists();
	}

	@Override
	public String getFile(String filename) {
		return filename;
	}

	@Override
	public void saveFile(String filepath, byte[] data) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(filepath)) {
			fos.write(data);
		}
	}

	@Override
	public void teardown() {
		// do nothing for local mode;
	}

	@Override
	public Collection<String> getFiles(String basefolder) {
		File dir = new File(basefolder);
		ArrayList<String> fileList = new ArrayList<String>();
		// listFiles returns null for a non-folder or an I/O error, which yields an empty list.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				fileList.add(f.getPath().replace("\\", "/"));
			}
		}
		return fileList;
	}

	@Override
	public HashMap<String, String> getFileDetails(String baseFolder) {
		File dir = new File(baseFolder);
		HashMap<String, String> fileList = new HashMap<String, String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String type = "";
				if (f.isFile())
					type = File;
				else if (f.isDirectory())
					type = Folder;
				else
					type = Unknown;

				// Each child maps to one of the base-class type constants: File, Folder or
				// Unknown.
				fileList.put(f.getPath().replace("\\", "/"), type);
			}
		}
		return fileList;
	}

}
