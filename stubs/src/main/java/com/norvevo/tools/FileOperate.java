/* Stand-in for the platform's com.norvevo.tools.FileOperate. */
package com.norvevo.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileOperate {

	private static final FileOperate instance = new FileOperate();

	public static FileOperate getInstance() {
		return instance;
	}

	public boolean newCreateFolder(String path) {
		File folder = new File(path);
		return folder.isDirectory() || folder.mkdirs();
	}

	/** 写入文本文件(UTF-8) */
	public boolean newCreateFile(String path, String text) {
		try {
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
