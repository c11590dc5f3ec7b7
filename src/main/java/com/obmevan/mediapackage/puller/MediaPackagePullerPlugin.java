/*
 * Lists the media packages on a remote unit page by page, remembers which unit URLs were used, and
 * pulls chosen packages by queueing one import task per package. Pull requests run one at a time
 * on a single daemon thread, and the caller blocks until every task for its request has been
 * submitted. Each task's session reports node status updates, which refresh the local media
 * package record, switch the capture state to PROCESSING once every downloader node has run, and
 * emit capture status events. A low disk space event cancels the running import tasks. The recent
 * URL list is the only shared state and is saved to the plugin data store after each change.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.TaskQueueProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.events.internal.CaptureStatusEvent;
import com.obmevan.agents.configuration_module.model.vos.events.system.DiskSpaceEvent;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.mediapackage.puller.vos.MediaPackageCollection;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.task_queue.vos.Task;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;

@PluginImplementation
public class MediaPackagePullerPlugin implements Plugin
{

    public static final String NAME = MediaPackagePullerPlugin.class.getName();

    /**
     * Page size used by the fetch overloads that take no perPage argument.
     */
    private static final int DEFAULT_NUMBER_MEDIA_PACKAGES = 40;

    @Plugin.Inject.Info
    public PluginInfo.Configuration _info;

    @Plugin.Inject.Facade
    private Facade _facade;

    @Plugin.Inject.Settings
    private Settings _settings = new Settings.Default();

    private Element.Serializer _serializer = new Element.Serializer.Default();

    /**
     * Field initializers run in textual order, so _serializer is already set when the parser is
     * built with it; moving this line above it would pass null.
     */
    private MediaPackageParser _parser = new MediaPackageParser(_serializer);


    /**
     * Ordered with the most recent URL first and kept free of duplicates by addURLToRecentlyUsed;
     * the whole list is written to the data store on every change.
     */
    private List<String> _recentlyUsedURLs = Lists.newArrayList();

    /**
     * A single thread means two pull requests never run their submission loops at the same time;
     * the daemon flag keeps this thread from holding the JVM open.
     */
    private final ExecutorService _requestHandler = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("MediaPackagePullerPlugin thread %d").build());


    @Plugin.On.Load
    public void onLoad()
    {
        // Restores the list saved by addURLToRecentlyUsed; the stored value is cast unchecked to a
        // collection of strings and appended to what the list already holds.
        _info.getDataStore().get("recentlyUsedURLs").ifPresent(value ->
        {
            _recentlyUsedURLs.addAll((Collection<String>) value);
        });
    }

    @Processor.Factory.Service
    public List<String> getRecentlyUsedURLs()
    {
        // Hands out a copy so callers cannot change the internal list.
        return ImmutableList.copyOf(_recentlyUsedURLs);
    }

    @Processor.Factory.Service
    public MediaPackageCollection fetchMediaPackagesFromUnit(@Processor.Factory.Service.Parameter(name = "sourceUnitURL") String sourceUnitURL)
    {
        // Same as asking for page 0 with the default page size of 40.
        return fetchMediaPackagesFromUnit(sourceUnitURL, 0, DEFAULT_NUMBER_MEDIA_PACKAGES);
    }

    @Processor.Factory.Service
    public MediaPackageCollection fetchMediaPackagesFromUnit(@Processor.Factory.Service.Parameter(name = "sourceUnitURL") String sourceUnitURL,
                                                             @Processor.Factory.Service.Parameter(name = "page") int page)
    {
        return fetchMediaPackagesFromUnit(sourceUnitURL, page, DEFAULT_NUMBER_MEDIA_PACKAGES);
    }

    @Processor.Factory.Service
    public MediaPackageCollection fetchMediaPackagesFromUnit(@Processor.Factory.Service.Parameter(name = "sourceUnitURL") String sourceUnitURL,
                                                             @Processor.Factory.Service.Parameter(name = "page") int page,
                                                             @Processor.Factory.Service.Parameter(name = "perPage") int perPage)
    {
        // A new client is made for each call and bound to the given unit URL.
        CaptureCastAPI apiClient = new CaptureCastAPI(sourceUnitURL);

        CaptureCastAPI.APIResult result = apiClient.capture.getMediaPackages(page, perPage);

        List<MediaPackage> mediaPackages = _parser.mediaPackageListFromString(new StringMimeType(
                StringMimeType.FORMAT_TYPE.JSON, result.toUnparsedString()));

        // Reached only when the request and the parsing did not throw, so a URL whose listing
        // failed is not remembered.
        addURLToRecentlyUsed(sourceUnitURL);

        // Paging values come from the response's page, pages and total fields, not from the
        // arguments passed in.
        return new MediaPackageCollection(mediaPackages, result.get("page").toInt(), result.get("pages").toInt(),
                result.get("total").toInt());

    }

    @Processor.Factory.Service
    public boolean pullMediaPackages(@Processor.Factory.Service.Parameter(name = "sourceUnitURL") String sourceUnitURL,
                                 @Processor.Factory.Service.Parameter(name = "mediaPackageIds") List<String> mediaPackageIds)
            throws InterruptedException, ExecutionException
    {
        // Blocks until the single thread has run the pull; a throw inside it reaches the caller
        // wrapped in ExecutionException, while refusals come back as false.
        return _requestHandler.submit(() -> pullMediaPackagesImpl(sourceUnitURL, mediaPackageIds)).get();
    }

    @Observer.Observes(event = DiskSpaceEvent.class)
    public void onLowDiskSpace()
    {
        _info.getLogger().log(Level.WARNING, "Low disk space threshold reached, stopping all running import jobs");
        cancel();
    }

    private boolean pullMediaPackagesImpl(String sourceUnitURL,
                                          List<String> mediaPackageIds)
    throws InterruptedException, ExecutionException
    {
        final EnvironmentProxy environment = (EnvironmentProxy)this._facade.retrieveProxy(EnvironmentProxy.NAME);
        // Checked before any network request, so nothing is fetched or queued while disk space is
        // low.
        if (environment.getDiskSpaceWatcher().isDiskSpaceLow()) {
            _info.getLogger().log(Level.INFO, "Could not pull media packages {0} because there is low disk space.", mediaPackageIds);

            return false;
        }

        final MediaProcessingProxy mediaProcessingProxy = (MediaProcessingProxy)this._facade.retrieveProxy(MediaProcessingProxy.NAME);
        final String downloaderPluginId = _settings.getString(SettingNames.DOWNLOADER_PLUGIN_ID)
                .or(SettingDefaults.DOWNLOADER_PLUGIN_ID);

        // Every remote asset node is created with this plugin id, so the pull is refused when the
        // processing module has no info for it.
        if (!mediaProcessingProxy.getPluginInfo(downloaderPluginId).isPresent()) {
            _info.getLogger().log(Level.WARNING, "Could not pull media packages {0} because the asset downloader plugin [{1}] could not be found.", new Object[] { mediaPackageIds, downloaderPluginId });
            return false;
        }

        final MediaPackageProxy mediaPackageProxy = (MediaPackageProxy)this._facade.retrieveProxy(MediaPackageProxy.NAME);
        final TaskQueueProxy queue = (TaskQueueProxy)this._facade.retrieveProxy(TaskQueueProxy.NAME);
        final CaptureStateProxy captureStateProxy = (CaptureStateProxy)this._facade.retrieveProxy(CaptureStateProxy.NAME);

        // Each id is fetched separately; an id whose fetch gives an empty Optional yields an empty
        // set and is skipped without a log entry.
        for (final String mediaPackageId : mediaPackageIds) {

            //TODO: fetch media package information for multiple IDs with one request only?
            for (final MediaPackage mediaPackage : fetchMediaPackage(sourceUnitURL, mediaPackageId).asSet()) {

                //TODO: check if media package is already being pulled

                // TODO: pick a better ID
                final String newMediaPackageId = System.currentTimeMillis() + "-" + mediaPackageId;

                // This request is only the key under which the capture state tracks the session;
                // for id "abc" at millisecond 1000 the new id is "1000-abc".
                final CaptureRequest dummyRequest = new CaptureRequest(mediaPackage.getTitle(), null);
                dummyRequest.setMediaPackageID(newMediaPackageId);

                // The session builder and the setup callback go into one task on the networking
                // queue; the FutureCallback below reacts to how that task's future ends.
                Futures.addCallback(queue.submitNetworkingTask(new MediaPackageImportTask(new MediaPackagePullerSessionBuilder()
                        .withMediaPackage(mediaPackage)
                        .withTargetMediaPackageId(newMediaPackageId)
                        .withSourceUnitURL(sourceUnitURL)
                        .withDownloaderPluginId(downloaderPluginId)
                        .withMediaProcessingModule(mediaProcessingProxy.getCaptureModule())
                        .withOutputDirectory(environment.getCaptureSessionPath()), (session) ->
                {
                    // Downloader nodes are found by plugin id; runningDownloaders gathers the ones
                    // that have reported RUNNING.
                    final Set<GraphBuilder.Graph.Node> downloaders = session.getGraph().selectNodesByPluginID(downloaderPluginId);
                    final Set<GraphBuilder.Graph.Node> runningDownloaders = Sets.newLinkedHashSet();

                    session.onStatusUpdate((stateObject, options) -> {
                        final MediaProcessingModule.Session.NodeState state = (MediaProcessingModule.Session.NodeState)stateObject;
                        final com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage capturedMediaPackage = mediaPackageProxy.getMediaPackageByRoot(session.getRoot());

                        // The local record is refreshed on every status update, not only on
                        // downloader updates.
                        mediaPackageProxy.refresh(capturedMediaPackage);

                        for (final GraphBuilder.Graph.Node node : session.getGraph().node(state.getNodeID()).asSet()) {
                            // The set counts each node once, so repeated RUNNING updates from one
                            // downloader do not inflate the count.
                            if (downloaders.contains(node) && state.getState().isAtLevel(Processor.STATE.TYPE.RUNNING)) {
                                runningDownloaders.add(node);
                            }

                            // With 3 downloaders, the third one reaching RUNNING makes 3 == 3; the
                            // check runs again on each later update whose node is found, so
                            // PROCESSING and the dashboard refresh can repeat, and a graph with no
                            // downloaders matches on its first update.
                            if (runningDownloaders.size() == downloaders.size()) {
                                captureStateProxy.getCaptureState().update(dummyRequest, MediaProcessingModule.Session.STATE.PROCESSING);

                                this._facade.sendNotification("REFRESH_DASHBOARD_CAPTURE_STATUS");
                            }
                        }

                        // Sent for every update, whether or not the node id matched a graph node.
                        this._facade.sendNotification("EMIT_EVENT", new CaptureStatusEvent(capturedMediaPackage, session.getState(), state));
                    });

                    // The session is registered under the request before its state is set, so the
                    // update has an entry to change.
                    captureStateProxy.getCaptureState().add(dummyRequest, session);
                    captureStateProxy.getCaptureState().update(dummyRequest, MediaProcessingModule.Session.STATE.CAPTURE_STARTING);

                })), new FutureCallback<MediaPackage>() {

                    @Override
                    public void onSuccess(final MediaPackage result)
                    {

                    }

                    @Override
                    public void onFailure(final Throwable throwable)
                    {
                        // A cancelled task, for example one stopped by cancel(), moves to
                        // CAPTURE_STOPPING; any other failure goes to the HANDLE_EXCEPTION
                        // notification.
                        if (throwable instanceof CancellationException) {
                            captureStateProxy.getCaptureState().update(dummyRequest, MediaProcessingModule.Session.STATE.CAPTURE_STOPPING);
                        } else {
                            _facade.sendNotification("HANDLE_EXCEPTION", throwable);
                        }
                    }

                });
            }

        }

        // Only early refusals give false; once every task has been submitted the pull has started.
        return true;
    }

    /**
     * Cancels only import tasks among those the queue reports as running; other task types on the
     * queue are left alone.
     */
    public void cancel() {
        TaskQueueProxy queue = (TaskQueueProxy)this._facade.retrieveProxy(TaskQueueProxy.NAME);
        for (Task task : queue.getRunningTasks()) {
            if (task instanceof MediaPackageImportTask) {
                queue.cancel(task);
            }
        }
    }

   /**
    * Requests one package by id from the unit and parses the raw JSON; an absent result lets the
    * caller skip that id.
    */
   private Optional<MediaPackage> fetchMediaPackage(String sourceUnitURL,
                                                     String mediaPackageId)
    {
        CaptureCastAPI apiClient = new CaptureCastAPI(sourceUnitURL);

        return _parser.mediaPackageFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON,
                apiClient.capture.getMediaPackage(mediaPackageId).toUnparsedString()));
    }

    private void addURLToRecentlyUsed(final String url)
    {
        // Removing first keeps the list free of duplicates: ["b","a"] plus "a" becomes ["a","b"].
        // The list has no size cap.
        _recentlyUsedURLs.remove(url);
        _recentlyUsedURLs.add(0, url);

        _info.getDataStore().set("recentlyUsedURLs", _recentlyUsedURLs);
    }

    private static final class SettingNames
    {

        public static final String ALLOW_CONCURRENT_DOWNLOADS = "allow-concurrent-edits";
        /**
         * Key for the setting that picks which plugin downloads remote assets.
         */
        public static final String DOWNLOADER_PLUGIN_ID = "downloader-plugin-id";

        private SettingNames()
        {
            // Throwing here also stops reflective instantiation of this constants holder.
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }

    }

    private static final class SettingDefaults
    {

        public static final boolean ALLOW_CONCURRENT_DOWNLOADS = true;
        /**
         * Used when the downloader setting is absent.
         */
        public static final String DOWNLOADER_PLUGIN_ID = "com.obmevan.plugins.asset_downloader.AssetDownloaderPlugin";

        private SettingDefaults()
        {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }

    }

}
