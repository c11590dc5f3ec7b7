// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had:
// a link to content held elsewhere; its properties are kept as they come.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Link extends Element {
}
