// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had:
// a file, by its path.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Asset extends Element {

    private String _path;

    public String getPath() {
        return _path;
    }

    public void setPath(String path) {
        _path = path;
    }
}
