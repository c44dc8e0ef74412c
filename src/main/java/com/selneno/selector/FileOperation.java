package com.selneno.selector;

/**
 * 定义文件操作操作类型.
 */
public enum FileOperation {
    /**
     * Declaration order fixes the ordinals: SAVE is 0 and LOAD is 1.
     */
    SAVE,		/*! Save file */
    LOAD		/*! Open file */
}
