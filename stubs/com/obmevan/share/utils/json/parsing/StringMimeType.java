// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had: text
// in a given format (JSON is the only one).
package com.obmevan.share.utils.json.parsing;

public class StringMimeType {

    public enum FORMAT_TYPE { JSON }

    private final String _content;

    /** JSON is the only format there is, so only the content is kept. */
    public StringMimeType(FORMAT_TYPE format, String content) {
        _content = content;
    }

    public String getContent() {
        return _content;
    }
}
