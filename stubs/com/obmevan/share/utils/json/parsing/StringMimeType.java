// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had: text
// tagged with its format.
package com.obmevan.share.utils.json.parsing;

public class StringMimeType {

    public enum FORMAT_TYPE { JSON }

    private final FORMAT_TYPE _format;
    private final String _content;

    public StringMimeType(FORMAT_TYPE format, String content) {
        _format = format;
        _content = content;
    }

    public String getContent() {
        return _content;
    }

    @Override
    public String toString() {
        return _format + ":" + _content;
    }
}
