// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had:
// named key-value data.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public class Metadata extends Element {

    private String _name;
    private Map<String, Object> _map = new LinkedHashMap<>();

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public void put(String key, Object value) {
        _map.put(key, value);
    }

    public Map<String, Object> getMap() {
        return _map;
    }

    public void setMap(Map<String, Object> map) {
        _map = new LinkedHashMap<>(map);
    }
}
