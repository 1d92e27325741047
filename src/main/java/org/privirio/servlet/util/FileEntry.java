/*
 * Holds one uploaded file's name, content type and text content; only the content has a getter.
 */
package org.privirio.servlet.util;

public class FileEntry {
    private String filename;
    private String contentType;
    private String content;

    public FileEntry(String filename, String contentType, String content) {
        this.filename = filename;
        this.contentType = contentType;
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
