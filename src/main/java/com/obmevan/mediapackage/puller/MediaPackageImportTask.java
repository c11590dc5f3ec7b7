/*
 * Runs one media-package import as a blocking task. It builds a processing graph from the session
 * builder, starts capture, and hands the session to the caller's callback. It then waits until the
 * session terminates and returns the MediaPackage derived from the graph. Meanwhile, status
 * updates from downloader-plugin nodes that carry a MediaAsset are averaged into the task's
 * progress. If the waiting thread is interrupted, the session is stopped and matching nodes are
 * asked to cancel.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.tasks.MediaPackageTask;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.task_queue.vos.Progress;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class MediaPackageImportTask extends MediaPackageTask<MediaPackage> {
    private MediaPackagePullerSessionBuilder _sessionBuilder;
    private MediaPackage _mediaPackage;
    private MediaProcessingModule.Session _session;
    private Consumer<MediaProcessingModule.Session> _onSessionStart;
    /**
     * Latest state per node ID, so repeated updates from one node replace its entry rather than
     * add to it; progress is the mean over these entries.
     */
    private Map<Integer, MediaProcessingModule.Session.NodeState> _nodeStatuses = Maps.newConcurrentMap();

    public MediaPackageImportTask(MediaPackagePullerSessionBuilder sessionBuilder, Consumer<MediaProcessingModule.Session> onSessionStart) {
        super(null);
        // The builder must be non-null and already hold a package, because the title is read from
        // it here.
        setTitle("Import " + sessionBuilder.getMediaPackage().getTitle());
        _sessionBuilder = sessionBuilder;
        _onSessionStart = onSessionStart;
    }

    /**
     * Null until call() has started capture and built the package from the graph.
     */
    public MediaPackage getMediaPackage() {
        return _mediaPackage;
    }

    @Override
    public MediaPackage call() throws Exception {
        final GraphBuilder.Graph graph = _sessionBuilder.buildGraph();

        // Start the graph
        _session = graph.startCapture().get();
        // The package is read from the graph after capture has started, and this same object is
        // what the task eventually returns.
        _mediaPackage = MediaPackage.Util.fromGraph(graph);
        // The callback receives the session before the termination and status listeners below are
        // registered.
        _onSessionStart.accept(_session);

        final SettableFuture<MediaPackage> retval = SettableFuture.create();
        // Termination completes the future with the package built above, which releases the get()
        // call below.
        _session.onSessionTerminated((session, options) -> {
            retval.set(_mediaPackage);
        });
        _session.onStatusUpdate((nodeState, options) -> {
            updateProgress((MediaProcessingModule.Session.NodeState) nodeState);
        });

        try {
            return retval.get();
        } catch (InterruptedException interrupted) {
            // Cancels the session and node work, then rethrows so the caller still sees the
            // interruption.
            cancel();
            throw interrupted;
        }
    }

    /**
     * Stops the session first, then invokes the "cancel" service on every node that is either of
     * integration type or uses the builder's downloader plugin; all other nodes are skipped.
     */
    private void cancel() {
        final String downloaderPluginId = _sessionBuilder.getDownloaderPluginId();

        _session.stop();
        for (final GraphBuilder.Graph.Node node : _session.getGraph().nodes()) {
            if (node.type() != Processor.TYPE.INTEGRATION && !node.pluginID().equals(downloaderPluginId)) {
                continue;
            }
            node.invokeService("cancel");
        }
    }

    /**
     * Only updates from the downloader plugin whose node config holds a MediaAsset count. A state
     * is stored only after passing every filter, so the map is never empty when dividing. Example:
     * two nodes reporting 0.4 and 0.8 give (0.4 + 0.8) / 2 = 0.6.
     */
    private void updateProgress(MediaProcessingModule.Session.NodeState nodeState){
        if (!Objects.equals(nodeState.getPluginID(), _sessionBuilder.getDownloaderPluginId())) return;

        final GraphBuilder.Graph.Node node = nodeState.getSession().getGraph().node(nodeState.getNodeID()).orNull();
        if (node == null) return;

        // A missing asset is null and fails the instanceof check, so such nodes are ignored too.
        final Element asset = (Element) node.config().get("asset");
        if (!(asset instanceof MediaAsset)) return;

        _nodeStatuses.put(nodeState.getNodeID(), nodeState);
        double totalProgress = 0;
        for(MediaProcessingModule.Session.NodeState status : _nodeStatuses.values()){
            totalProgress += status.getState().getProgress();
        }
        totalProgress = totalProgress / _nodeStatuses.size();
        super.updateProgress(new Progress(totalProgress, "Importing media package"));
    }
}
