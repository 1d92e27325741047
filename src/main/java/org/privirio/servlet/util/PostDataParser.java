/*
 * Parses a multipart/form-data body held in memory into a map from field names to either trimmed
 * strings or FileEntry objects for uploaded files. The body is read in full as UTF-8 text, the
 * boundary id is taken from its first line, and then each part is cut from the front of the buffer
 * until no Content-Disposition header is left. All parsing happens in the constructors; the
 * getters only read the finished map.
 */
package org.privirio.servlet.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class PostDataParser {
    static final int PAD_LENGTH = "--".length();
    public StringBuffer data;
    public String queryString;
    HashMap parameterMap;
    String RequestID;

    public PostDataParser(String data) {
        this.data = new StringBuffer(data);
        this.queryString= data;
        parameterMap = new HashMap();
        parseRequestID();
        parseParameters();
    }

    public PostDataParser(HttpServletRequest request) throws IOException {
        Reader in = new InputStreamReader(request.getInputStream(), "UTF-8");

        int c;
        data =new StringBuffer();
        while ((c = in.read()) != -1) {
            data.append((char)c);
        }
        this.queryString= new String(data);

        parameterMap = new HashMap();
        parseRequestID();
        parseParameters();
    }

    void parseRequestID() {
        // The boundary id is the first line without its leading "--", so "--abc123\r\n..." gives
        // "abc123"; deleting it leaves the buffer starting at that line's "\r\n".
        RequestID = data.substring(PAD_LENGTH,data.indexOf("\r\n"));
        data = data.delete(0, PAD_LENGTH+RequestID.length());
    }

    private String getRequestID() {
        return RequestID;
    }

    private void parseParameters() {
        String s = null;
        while ((s = extractParameter()) != null) {
            parseParameter(s);
        }
    }

    private String extractParameter() {
        int begin = 0;
        int end = 0;

        // The header text is 32 characters long, so a failed search gives -1 + 32 = 31.
        begin = data.toString().indexOf("Content-Disposition: form-data; ")+
                "Content-Disposition: form-data; ".length();
        // indexOf returned -1: no more parameters
        if (begin == 31) {
            return null;
        }
        // end points at the "--" of the next boundary, so the part keeps the "\r\n" that comes
        // before it; the delete then removes the part, the boundary and one character after it.
        end = data.toString().indexOf(RequestID)-PAD_LENGTH;
        String parameter = data.substring(begin,end);
        data = data.delete(0,end + PAD_LENGTH + RequestID.length()+1);
        return parameter;
    }

    private void parseParameter(String s) {
        if (s == null) return;

        // For name="mapping" followed by "\r\n\r\nabc\r\n", the value starts two characters past
        // the closing quote and loses its final "\n", and trimming then gives "abc"; for a file
        // part, those two characters are "; ", so the value starts with " filename=\"".
        int begin = s.indexOf("\"");
        int end = s.indexOf("\"",begin+1);
        String name = s.substring(begin+1,end).trim();
        String value = s.substring(end+2,s.length()-1);
        if (isFileEntry(value)) {
            parameterMap.put(name, parseUploadFile(value));
        } else {
            parameterMap.put(name, value.trim());
        }
    }

    boolean isFileEntry(String data) {
        return data.startsWith(" filename=\"");
    }

    private FileEntry parseUploadFile(String data) {
        int begin, end;
        String filename, contentType, fileContent;

        begin = " filename=\"".length();
        end = data.indexOf("\"",begin);
        filename = data.substring(begin,end);

        begin = data.indexOf("\r\nContent-Type: ",end)+"\r\nContent-Type: ".length();
        end = data.indexOf("\r\n",begin);
        contentType = data.substring(begin,end);

        // Skips the "\r\n\r\n" after the Content-Type line and drops the "\r" left over from the
        // line break before the boundary, since parseParameter already removed the "\n".
        fileContent = data.substring(end+4,data.length()-1);

        return new FileEntry(filename, contentType, fileContent);
    }

    public String getParameter(String name) {
        return (String)parameterMap.get(name);
    }

    public String getFileContent(String name) {
        Object entry = parameterMap.get(name);
        // A plain string field gives null here rather than a cast failure, unlike getFileEntry,
        // which casts directly.
        return entry instanceof FileEntry ? ((FileEntry)entry).getContent() : null;
    }

    public FileEntry getFileEntry(String name) {
        return (FileEntry)parameterMap.get(name);
    }

    // test
    public static void main(String[] args) throws Exception {
        // Parses the body saved in post.txt and discards the result, so only parsing errors are
        // visible.
        StringBuffer data=new StringBuffer();
        FileReader in = new FileReader("post.txt");
        int c;
        while ((c = in.read()) != -1) {
            data.append((char)c);
        }
        new PostDataParser(data.toString());
    }
}
