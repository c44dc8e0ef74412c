package com.selneno.selector;

/**
 * A single method, so a lambda can implement it.
 */
public interface OnHandleFileListener {
	/**
	 * 文件操作回调
	 * @param filePath 要操作的文件路径
	 */
	public void handleFile(String filePath);
}
