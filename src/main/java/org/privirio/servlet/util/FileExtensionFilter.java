/*
 * File filter accepting files whose names end with the given suffix; the comparison is
 * case-sensitive.
 */
package org.privirio.servlet.util;

import java.io.File;
import java.io.FileFilter;

public class FileExtensionFilter implements FileFilter {
    private String extension;

    public FileExtensionFilter(String extension) {
        this.extension = extension;
    }

    public boolean accept(File file) {
        return file.getName().endsWith(extension);
    }
}
