/*
 * Tests files against an extension filter: directories and the "*.*" filter pass, names without a
 * dot fail, and other files pass only when their extension matches the filter exactly.
 */
package com.selneno.selector;

import java.io.File;

public class FileUtils {
	/**
	 * 允许所有文件格式 
	 */
	public static final String FILTER_ALLOW_ALL = "*.*";
	
	/**
	 * 文件格式过滤与否,true这通过该过滤条件
	 * @param file 文件文件路径
	 * @param filter 过滤条件
	 */
	public static boolean accept(File file, String filter) {
		boolean ret = true;
		// 允许所有格式或者文件夹,则默认accept
		if (filter.compareTo(FILTER_ALLOW_ALL) == 0 || file.isDirectory())
		{ }
		// 判断文件后缀名是否符合条件
		else {
			// 获取文件后缀
			int pos = file.getName().lastIndexOf('.');
			if (pos == -1) {
				// 没有文件后缀直接不通过过滤
				ret = false;
			}
			else {
				// 文件格式过滤
				String fileType = file.getName().substring(pos).toLowerCase();
				// The suffix keeps its dot and is lowercased while the filter is not, so "a.JPG"
				// yields ".jpg", which matches the filter ".jpg" but not "jpg" or ".JPG".
				if (fileType.compareTo(filter) != 0) {
					ret = false;
				}
			}
		}
		return ret;
	}
}
