/*
 * Runs whole imports through the plug-in's pullMediaPackages service, driven by an ExampleHost
 * against a CaptureUnitStandIn. A TaskQueueProxy subclass keeps the future of each networking
 * task, and one list gathers, in arrival order, the messages of four loggers and two kinds of
 * notification, so tests can compare when things happened. The tests check the graph written to
 * graph.json, the order of states and progress, refusals that queue nothing, and cancellation by a
 * disk-space event.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.agents.ExampleHost;
import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.proxies.TaskQueueProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.task_queue.vos.Task;
import com.obmevan.unit.CaptureUnitStandIn;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PullMediaPackagesTest {

    private static final String DOWNLOADER = "com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin";
    /**
     * Only these loggers feed the recorder. They are static, so the handler must be removed after
     * each test, or later tests would keep adding to an earlier test's list.
     */
    private static final List<Logger> LOGGERS = List.of(
            Logger.getLogger(CaptureStateProxy.CaptureState.class.getName()),
            Logger.getLogger(Task.class.getName()),
            Logger.getLogger(GraphBuilder.class.getName()),
            Logger.getLogger(MediaProcessingModule.Session.class.getName()));

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /** What the capture state, the task and the nodes log, and the notifications, in the order they come. */
    private final List<String> _events = new CopyOnWriteArrayList<>();
    /**
     * Futures of the networking tasks in submission order; index 0 is the import.
     */
    private final List<ListenableFuture<?>> _queued = new CopyOnWriteArrayList<>();
    private final Handler _recorder = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only the raw message text is kept, without its level or filled-in parameters.
            _events.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private CaptureUnitStandIn _unit;
    private String _url;
    private ExampleHost _host;

    @Before
    public void start() throws Exception {
        _unit = new CaptureUnitStandIn(0, new File("stubs/unit"));
        _url = "127.0.0.1:" + _unit.getPort();
        _host = new ExampleHost(_folder.getRoot(), new PrintStream(new ByteArrayOutputStream()));
        // Keeps each future that a networking task gets, after the superclass has queued the task,
        // so tests can wait on the import or see it cancelled.
        _host.facade.registerProxy(new TaskQueueProxy() {
            @Override
            public <T> ListenableFuture<T> submitNetworkingTask(Task<T> task) {
                final ListenableFuture<T> future = super.submitNetworkingTask(task);
                _queued.add(future);
                return future;
            }
        });
        _host.facade.registerMediator(new Mediator("Recorder", null) {
            @Override
            public String[] listNotificationInterests() {
                return new String[] { "EMIT_EVENT", "REFRESH_DASHBOARD_CAPTURE_STATUS" };
            }

            @Override
            public void handleNotification(INotification notification) {
                // Notifications go into the same list as log messages, as their name and then
                // their body, so their order against log lines can be checked.
                _events.add(notification.getName() + " " + notification.getBody());
            }
        });
        // Added only after the host is built, so nothing its load methods log is recorded.
        LOGGERS.forEach(logger -> logger.addHandler(_recorder));
    }

    @After
    public void stop() {
        LOGGERS.forEach(logger -> logger.removeHandler(_recorder));
        _unit.stop();
    }

    private int first(String text) {
        // Gives the index of the first event containing the text, or -1. Because -1 is below every
        // real index, ordering checks must first make sure that the earlier event exists.
        return _events.stream().filter(event -> event.contains(text)).findFirst().map(_events::indexOf).orElse(-1);
    }

    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // Polls at most 200 times at 50 ms intervals, about ten seconds, and then fails if the
        // condition still does not hold.
        for (int i = 0; i < 200 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.get());
    }

    @Test
    public void aPullImportsThePackageToItsEnd() throws Exception {
        // true reports that the pull was accepted.
        assertEquals("true", _host.execute("pullMediaPackages " + _url + " lecture-01"));

        // The import task's result is the imported MediaPackage, and up to 30 seconds are allowed
        // for it.
        final MediaPackage imported = (MediaPackage) _queued.get(0).get(30, TimeUnit.SECONDS);
        final File root = imported.getRoot().get();
        assertTrue(root.getName().endsWith("-lecture-01"));
        // The package folder lies four levels below the capture session path.
        assertEquals(_host.environment.getCaptureSessionPath(), root.getParentFile().getParentFile().getParentFile().getParentFile());

        final List<Map<String, Object>> nodes = new ObjectMapper().readValue(new File(root, "graph.json"), List.class);
        // The expected nodes are the root, two metadata nodes, the downloader, the asset node and
        // local storage, in that order.
        assertEquals(List.of("root", "com.obmevan.metadata_plugin.MetadataPlugin", "com.obmevan.metadata_plugin.MetadataPlugin",
                        DOWNLOADER, "com.obmevan.external_asset_plugin.AssetPlugin", "com.obmevan.local_storage_plugin.LocalStoragePlugin"),
                nodes.stream().map(node -> node.get("pluginID")).collect(Collectors.toList()));
        final Map<String, Object> sourceMetadata = (Map<String, Object>) ((Map<String, Object>) nodes.get(1).get("configuration")).get("metadata");
        final Map<String, Map<String, Map<String, Object>>> sources = (Map<String, Map<String, Map<String, Object>>>) sourceMetadata.get("map");
        // Node 1 carries per-source stream metadata, keyed first by source and then by stream.
        assertEquals(1280, sources.get("camera").get("video").get("width"));
        assertEquals(48000, sources.get("camera").get("audio").get("sampleRate"));
        final Map<String, Object> metadata = (Map<String, Object>) ((Map<String, Object>) nodes.get(2).get("configuration")).get("metadata");
        assertEquals(Map.of("title", "Lecture 1: Signals"), metadata.get("map"));
        final Map<String, Object> downloader = (Map<String, Object>) nodes.get(3).get("configuration");
        // The downloader gets the unit URL exactly as it was passed, without a scheme, and the
        // asset path as it lies on the unit.
        assertEquals(_url, ((Map<String, Object>) downloader.get("baseSourceUrl")).get("value"));
        assertEquals("/var/capture/packages/lecture-01/video/lecture-01.mp4", ((Map<String, Object>) downloader.get("asset")).get("path"));
        // Local storage waits on nodes 2, 3 and 4: the second metadata node, the downloader and
        // the asset node.
        assertEquals(List.of(2, 3, 4), nodes.get(5).get("parents"));

        assertTrue(first("CAPTURE_STARTING") >= 0);
        assertTrue(first("CAPTURE_STARTING") < first("is now PROCESSING"));
        // Processing starts with the downloader, node 3, after the nodes before it have finished.
        assertTrue(first("node 2 (com.obmevan.metadata_plugin.MetadataPlugin) FINISHED") < first("is now PROCESSING"));
        // The dashboard refresh comes only once processing has started.
        assertTrue(first("REFRESH_DASHBOARD_CAPTURE_STATUS") > first("is now PROCESSING"));
        // Progress is reported as a percentage, and both 50 and 100 must appear.
        assertTrue(first("Importing media package: 50%") > 0);
        assertTrue(first("Importing media package: 100%") > 0);
    }

    @Test
    public void lowDiskSpaceOrAMissingDownloaderQueuesNothing() throws Exception {
        // A threshold of Long.MAX_VALUE makes any free space count as low, so the pull is refused.
        assertEquals("disk space is low: DiskSpaceEvent delivered", _host.execute("disk " + Long.MAX_VALUE));
        assertEquals("false", _host.execute("pullMediaPackages " + _url + " lecture-01"));

        // A threshold of 0 means space is no longer low, so the next refusal comes from the
        // downloader alone.
        _host.execute("disk 0");
        // Points the downloader at a plug-in the host never registered; it is cleared in finally
        // so that other tests get the default.
        System.setProperty("downloader-plugin-id", "com.obmevan.plugins.MissingDownloader");
        try {
            assertEquals("false", _host.execute("pullMediaPackages " + _url + " lecture-01"));
        } finally {
            System.clearProperty("downloader-plugin-id");
        }
        // Neither refusal queued a task.
        assertTrue(_queued.isEmpty());
    }

    @Test
    public void aDiskSpaceEventCancelsARunningImport() throws Exception {
        _host.execute("pullMediaPackages " + _url + " lecture-01");
        // Waits until the capture has started before disturbing it.
        await(() -> first("CAPTURE_STARTING") >= 0);

        _host.execute("disk " + Long.MAX_VALUE);

        // execute delivers the event before it returns, so the future is already cancelled here.
        assertTrue(_queued.get(0).isCancelled());
        await(() -> first("is now CAPTURE_STOPPING") >= 0 && first("invoked on node 5") >= 0 && first("ended: STOPPED") >= 0);
        // Cancel reaches only the downloader and local storage, in that order; the metadata and
        // asset nodes get no cancel.
        assertEquals(List.of("Service cancel invoked on node 3 (" + DOWNLOADER + ")",
                        "Service cancel invoked on node 5 (com.obmevan.local_storage_plugin.LocalStoragePlugin)"),
                _events.stream().filter(event -> event.startsWith("Service")).collect(Collectors.toList()));
    }
}
