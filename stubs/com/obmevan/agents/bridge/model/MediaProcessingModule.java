// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the media-processing module. Its session does not process media: it goes through the graph's
// nodes in id order and reports each one running and then finished, so that an import can be
// followed from start to end.
package com.obmevan.agents.bridge.model;

import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.share.processor.Processor;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaProcessingModule {

    private final GraphBuilder _graphBuilder;

    public MediaProcessingModule(Function<String, Optional<PluginInfo>> installedPlugins) {
        _graphBuilder = new GraphBuilder(installedPlugins, null);
    }

    public GraphBuilder getGraphBuilder() {
        return _graphBuilder;
    }

    public static class Session {
        private static final Logger LOGGER = Logger.getLogger(Session.class.getName());
        private static final long PAUSE_MILLISECONDS = 200;

        public enum STATE { CAPTURE_STARTING, PROCESSING, CAPTURE_STOPPING, RUNNING, FINISHED, STOPPED }

        private final GraphBuilder.Graph _graph;
        private final List<BiConsumer<Object, Object>> _statusListeners = new CopyOnWriteArrayList<>();
        private final List<BiConsumer<Object, Object>> _terminationListeners = new CopyOnWriteArrayList<>();
        private final Thread _thread = new Thread(this::run, "Session");
        private volatile STATE _state = STATE.RUNNING;

        Session(GraphBuilder.Graph graph) {
            _graph = graph;
        }

        Session start() {
            _thread.start();
            return this;
        }

        public GraphBuilder.Graph getGraph() {
            return _graph;
        }

        public File getRoot() {
            return _graph.getRoot();
        }

        public STATE getState() {
            return _state;
        }

        /** Ends the session at once. */
        public void stop() {
            end(STATE.STOPPED);
            _thread.interrupt();
        }

        /** The listener takes each node's state, a NodeState, as it changes. */
        public void onStatusUpdate(BiConsumer<Object, Object> listener) {
            _statusListeners.add(listener);
        }

        /** The listener takes the session once it has ended; one added later is called at once. */
        public synchronized void onSessionTerminated(BiConsumer<Object, Object> listener) {
            if (_state == STATE.RUNNING) {
                _terminationListeners.add(listener);
            } else {
                listener.accept(this, ImmutableMap.of());
            }
        }

        private void run() {
            try {
                for (GraphBuilder.Graph.Node node : _graph.nodes()) {
                    for (double progress : new double[] { 0, 0.5, 1 }) {
                        report(node, new Processor.STATE(Processor.STATE.TYPE.RUNNING, progress));
                    }
                    report(node, new Processor.STATE(Processor.STATE.TYPE.FINISHED, 1));
                }
                end(STATE.FINISHED);
            } catch (InterruptedException stopped) {
                end(STATE.STOPPED);
            }
        }

        private void report(GraphBuilder.Graph.Node node, Processor.STATE state) throws InterruptedException {
            Thread.sleep(PAUSE_MILLISECONDS);
            if (_state != STATE.RUNNING) {
                throw new InterruptedException();
            }
            final NodeState nodeState = new NodeState(this, node.id(), node.pluginID(), state);
            for (BiConsumer<Object, Object> listener : _statusListeners) {
                try {
                    listener.accept(nodeState, ImmutableMap.of());
                } catch (RuntimeException failure) {
                    LOGGER.log(Level.WARNING, "A status listener failed", failure);
                }
            }
        }

        private synchronized void end(STATE state) {
            if (_state != STATE.RUNNING) {
                return;
            }
            _state = state;
            LOGGER.info("Session " + getRoot() + " ended: " + state);
            _terminationListeners.forEach(listener -> listener.accept(this, ImmutableMap.of()));
        }

        public static class NodeState {
            private final Session _session;
            private final int _nodeID;
            private final String _pluginID;
            private final Processor.STATE _state;

            NodeState(Session session, int nodeID, String pluginID, Processor.STATE state) {
                _session = session;
                _nodeID = nodeID;
                _pluginID = pluginID;
                _state = state;
            }

            public int getNodeID() {
                return _nodeID;
            }

            public String getPluginID() {
                return _pluginID;
            }

            public Processor.STATE getState() {
                return _state;
            }

            public Session getSession() {
                return _session;
            }

            @Override
            public String toString() {
                return "node " + _nodeID + " (" + _pluginID + ") " + _state;
            }
        }
    }
}
