// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the agent's own media package, a folder under the capture session path.
package com.obmevan.agents.configuration_module.model.vos.capture;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Map;

public class MediaPackage implements com.obmevan.share.processor.data_provider.media_package.MediaPackage {

    private final File _root;

    public MediaPackage(File root) {
        _root = root;
    }

    @Override
    public Optional<File> getRoot() {
        return Optional.of(_root);
    }

    @Override
    public String getTitle() {
        return _root.getName();
    }

    @Override
    public String getID() {
        return _root.getName();
    }

    @Override
    public Map<String, Source> getSources() {
        return ImmutableMap.of();
    }

    @Override
    public Map<String, Output> getOutputs() {
        return ImmutableMap.of();
    }

    @Override
    public String toString() {
        return "MediaPackage(" + _root + ")";
    }

    public static final class Util {
        private Util() {
        }

        /** The package that a graph captures into: the graph's root folder. */
        public static MediaPackage fromGraph(GraphBuilder.Graph graph) {
            return new MediaPackage(graph.getRoot());
        }
    }
}
