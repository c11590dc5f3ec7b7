// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had:
// a file holding audio or video.
package com.obmevan.share.processor.data_provider.elements;

public class MediaAsset extends Asset {
}
