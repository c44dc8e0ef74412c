/*
 * Checks that FileUtils.accept matches file extensions without regard to case, always lets
 * directories through, and lets everything through under the allow-all filter.
 */
package com.selneno.selector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptFiltersByLowerCaseExtension() throws Exception {
        assertTrue(FileUtils.accept(new File("a.PNG"), ".png"));
        assertTrue(FileUtils.accept(folder.newFolder("images"), ".png"));
        assertFalse(FileUtils.accept(new File("a.txt"), ".png"));
        // A bare name with no dot fails because the extension to match includes the dot.
        assertFalse(FileUtils.accept(new File("png"), ".png"));
        assertTrue(FileUtils.accept(new File("a.txt"), FileUtils.FILTER_ALLOW_ALL));
    }
}
