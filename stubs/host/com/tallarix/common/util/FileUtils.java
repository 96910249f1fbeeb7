/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util;

import java.nio.file.Path;

public final class FileUtils {
	/** System property naming the host's install folder. */
	public static final String ROOT_FOLDER_PROPERTY = "gn.rootFolder";

	private FileUtils() {
	}

	/**
	 * @return the host's install folder, or null when it is not set
	 */
	public static Path getRootFolderPath() {
		String root = System.getProperty(ROOT_FOLDER_PROPERTY);
		return root == null ? null : Path.of(root);
	}
}
