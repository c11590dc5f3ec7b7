// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had:
// a single plain value.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Primitive extends Element {

    private final Object _value;

    @JsonCreator
    public Primitive(@JsonProperty("value") Object value) {
        _value = value;
    }

    public Object getValue() {
        return _value;
    }
}
