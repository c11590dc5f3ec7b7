// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had: the
// graph a media package was captured with; the plug-in only holds the type.
package com.obmevan.share.processor.graph;

public interface Graph {
}
