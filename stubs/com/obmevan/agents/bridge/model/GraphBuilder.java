// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// builds the graphs of nodes that the media-processing module runs. Node 0 is the graph's root;
// the others get ids 1, 2, ... in the order they are added, and the type of their plug-in.
package com.obmevan.agents.bridge.model;

import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

public class GraphBuilder {

    private static final Logger LOGGER = Logger.getLogger(GraphBuilder.class.getName());
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JSON JSON_PARSER = new JSON.Default();

    private final Function<String, java.util.Optional<PluginInfo>> _plugins;
    private final File _root;

    GraphBuilder(Function<String, java.util.Optional<PluginInfo>> plugins, File root) {
        _plugins = plugins;
        _root = root;
    }

    public GraphBuilder get(File root) {
        return new GraphBuilder(_plugins, root);
    }

    public Graph make() {
        return new Graph(_root, _plugins);
    }

    public static class Graph {
        private final File _root;
        private final Function<String, java.util.Optional<PluginInfo>> _plugins;
        private final List<Node> _nodes = new ArrayList<>();

        Graph(File root, Function<String, java.util.Optional<PluginInfo>> plugins) {
            _root = root;
            _plugins = plugins;
            _nodes.add(new Node(0, "root", Processor.TYPE.ROOT));
        }

        public File getRoot() {
            return _root;
        }

        public Node add(String pluginID) {
            final Node node = new Node(_nodes.size(), pluginID, _plugins.apply(pluginID).map(PluginInfo::getType).orElse(null));
            _nodes.add(node);
            return node;
        }

        public Optional<Node> node(int id) {
            return id >= 0 && id < _nodes.size() ? Optional.of(_nodes.get(id)) : Optional.absent();
        }

        public List<Node> nodes() {
            return ImmutableList.copyOf(_nodes);
        }

        public Set<Node> selectNodesByPluginID(String pluginID) {
            return _nodes.stream().filter(node -> node._pluginID.equals(pluginID)).collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /**
         * Makes the root folder, writes the graph there as graph.json and starts a session that
         * runs the nodes; the session comes back at once.
         */
        public ListenableFuture<MediaProcessingModule.Session> startCapture() {
            try {
                _root.mkdirs();
                MAPPER.writerWithDefaultPrettyPrinter().writeValue(new File(_root, "graph.json"),
                        _nodes.stream().map(Node::describe).collect(Collectors.toList()));
            } catch (Exception failure) {
                return Futures.immediateFailedFuture(failure);
            }
            return Futures.immediateFuture(new MediaProcessingModule.Session(this).start());
        }

        public static class Node {
            private final int _id;
            private final String _pluginID;
            private final Processor.TYPE _type;
            private final List<Integer> _parents = new ArrayList<>();
            private Map<String, Object> _config = ImmutableMap.of();

            Node(int id, String pluginID, Processor.TYPE type) {
                _id = id;
                _pluginID = pluginID;
                _type = type;
            }

            int id() {
                return _id;
            }

            public Node linkParents(int... parentIDs) {
                for (int parentID : parentIDs) {
                    _parents.add(parentID);
                }
                return this;
            }

            public Node linkParents(List<Node> parents) {
                parents.forEach(parent -> _parents.add(parent._id));
                return this;
            }

            public Node configure(Map<String, ?> config) {
                _config = new LinkedHashMap<>(config);
                return this;
            }

            public Map<String, Object> config() {
                return _config;
            }

            public String pluginID() {
                return _pluginID;
            }

            public Processor.TYPE type() {
                return _type;
            }

            public void invokeService(String name) {
                LOGGER.info("Service " + name + " invoked on node " + _id + " (" + _pluginID + ")");
            }

            /** The node for graph.json, each element in its configuration as its JSON. */
            private Map<String, Object> describe() {
                final Map<String, Object> configuration = new LinkedHashMap<>();
                _config.forEach((key, value) -> configuration.put(key, value instanceof Element
                        ? JSON_PARSER.parse(((Element) value).to("").getContent()).getOrRethrow() : value));
                final Map<String, Object> description = new LinkedHashMap<>();
                description.put("id", _id);
                description.put("pluginID", _pluginID);
                description.put("type", _type);
                description.put("parents", _parents);
                description.put("configuration", configuration);
                return description;
            }
        }
    }
}
