package com.peldaria.ds.file;

import com.peldaria.ds.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Stack;

public abstract class FileManager {
	public static final String File="File", Folder="Folder", Unknown="Unknown";

	protected final Stack<String>  currentPath = new Stack<String>();
	public String baseFolder;

	public static final String[] Extensions = new String[] { "{ds}", "{mds}" };

	/**
	 * Paths starting with a known prefix have it replaced; others get the {ds} prefix only if
	 * requiresDS says so.
	 */
	public String getFullPath(String filepath) {
		// replaces the {ds}/{mds} prefix with the base folder
		for (String extension : Extensions) {
			if (filepath.startsWith(extension))
				return getFullPath(filepath, extension);
		}
		// "NONE" works as a prefix that no ordinary path starts with, so only the requiresDS
		// branch can apply.
		return getFullPath(filepath, "NONE");
	}

	/**
	 * Returns null when no prefix matches or no base folder is set.
	 */
	public Pair<String,String> getReplacement(String filepath){
		for (String extension : Extensions) {
			if (filepath.startsWith(extension) && this.baseFolder != null){
				return new Pair<String,String>(extension,this.baseFolder);
			}
		}
		return null;
	}

	private String getFullPath(String filepath, String extension) {
		if (!filepath.startsWith(extension) && requiresDS(filepath)) {
			if (filepath.startsWith("/")) {
				filepath = extension + filepath;
			} else {
				filepath = extension + "/" + filepath;
			}
		}
		if (filepath.startsWith(extension)) {
			if (baseFolder == null)
				filepath = filepath.replace(extension, ".");
			else
				filepath = filepath.replace(extension, baseFolder);
		}
		return filepath;
	}

	public abstract void teardown();

	/**
	 * Checks if a file needs to be loaded relative to the DS root folder
	 *
	 */
	public abstract boolean requiresDS(String baseFolder);

	/**
	 * Get the path of a file
	 *
	 */
	public abstract String getFile(String filename);

	/**
	 * Get all the files in a folder
	 *
	 */
	public abstract Collection<String> getFiles(String baseFolder);

	/**
	 * Get all the files and types in a folder
	 *
	 */
	public abstract HashMap<String, String> getFileDetails(String baseFolder);

	/**
 	Save a data to a given filepath.
	*/
	public abstract void saveFile(String filepath, byte[] data)
			throws Exception;

	/**
	 * Base folders nest as a stack; each push needs a matching pop.
	 */
	public synchronized void pushBaseFolder(String filepath) {
		this.baseFolder =filepath;
		this.currentPath.push(this.baseFolder);
	}

	public synchronized void popBaseFolder() {
		// Popping an empty stack throws; after the last pop baseFolder becomes null.
		currentPath.pop();
		String temp=null;
		if(this.currentPath.size()>0){
			temp= this.currentPath.get(this.currentPath.size()-1);
		}
		this.baseFolder=temp;
	}

	public String getBaseFolder() {
		return baseFolder;
	}

}
