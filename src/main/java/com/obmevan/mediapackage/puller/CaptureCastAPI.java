package com.obmevan.mediapackage.puller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Java API Client for the CaptureCast API.
 *
 * To use this class, create an instance with the address of the capture unit. Then call the
 * methods you want to use in the API, grouped by area (capture, graphBuilder, scheduler, ...).
 *
 * The CaptureCastAPI uses the ObjectMapper in Jackson when it is on the classpath. Otherwise
 * implement Serializer, hooking in your own JSON serialization library, and call
 * 'setSerializer(Serializer)' to change it.
 *
 * When you get a response back, you're given an APIResult object that contains the response data,
 * deserialized by the serializer. Depending on the data (if it's an object or a list), calling
 * 'keys' or 'values' lets you walk through it.
 */
public class CaptureCastAPI {

    /**
     * Default timeout for API calls: 30 seconds.
     */
    private int _timeout = (int) TimeUnit.SECONDS.toMillis(30);

    /**
     * Serializes JSON data <-> objects.
     */
    private Serializer _serializer;

    /**
     * Internal address to the capture unit, taken from the constructor.
     */
    private String _url;

    /**
     * Constructor for a CaptureCastAPI object. Take a URL to the server address of the capture
     * unit.
     *
     * @param url Address of the capture unit.
     */
    public CaptureCastAPI(String url) {
        // A null url fails with NullPointerException on the checks below.
        _url = url;
        // Add HTTP protocol if it's missing (assume non-secure)
        if (!_url.startsWith("http://") && !_url.startsWith("https://")) {
            _url = "http://" + _url;
        }
        // Remove an ending slash if it's present.
        if (_url.endsWith("/")) {
            // Only one trailing slash is removed. "host//" keeps one slash, and endpoint paths
            // would then start with "//".
            _url = _url.substring(0, _url.length() - 1);
        }
        // Each client gets its own default serializer, so its cached reflection state is not
        // shared between instances.
        _serializer = new Serializer.Default();
    }

    /**
     * Set a method for the API to serialize and deserialize objects to JSON. By default, the
     * CaptureCastAPI will attempt to use the ObjectMapper in Jackson to handle this. Call this
     * function to hook in your own serialization methods.
     *
     * @param serializer The Serializer to handle JSON objects.
     */
    public void setSerializer(Serializer serializer) {
        // Every APIResult created afterwards uses this serializer, because results read it from
        // the client when they are built. A null serializer fails when the next result is created.
        _serializer = serializer;
    }

    /**
     * Set the number of milliseconds to wait when connecting and reading before a timeout. The
     * default is 30 seconds.
     *
     * @param milliseconds The number of milliseconds to wait before timing out.
     */
    public void setTimeout(int milliseconds) {
        // HttpURLConnection treats 0 as waiting forever and rejects negative values when the next
        // request sets them. The value applies to both connecting and reading.
        _timeout = milliseconds;
    }


    /**
     * Capture, templates, media packages and publishing configurations.
     */
    public final Capture capture = new Capture();

    /**
     * These inner classes are bound to one client, so every call uses that client's _url, timeout
     * and serializer.
     */
    public class Capture {
        /**
         * Start Capture
         * POST /api/1/capture/start
         */
        public final APIResult startCapture(String captureRequest) {
            // A LinkedHashMap keeps the parameters in the order they are put, so the query string
            // or body lists fields in that order.
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            // String.valueOf turns a null argument into the text "null". That text is not null, so
            // buildQueryString still sends it.
            data.put("captureRequest", String.valueOf(captureRequest));
            String result = post(_url + "/api/1/capture/start", data);
            return new APIResult(result);
        }
        /**
         * Stop Capture
         * POST /api/1/capture/stop
         */
        public final APIResult stopCapture() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/capture/stop", data);
            return new APIResult(result);
        }
        /**
         * Pause Capture
         * POST /api/1/capture/pause
         */
        public final APIResult pauseCapture() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/capture/pause", data);
            return new APIResult(result);
        }
        /**
         * Resume Capture
         * POST /api/1/capture/resume
         */
        public final APIResult resumeCapture() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/capture/resume", data);
            return new APIResult(result);
        }
        /**
         * Get Templates
         * GET /api/1/templates
         */
        public final APIResult getTemplates() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/templates", data);
            return new APIResult(result);
        }
        /**
         * Retrieve Information about a Template
         * GET /api/1/templates/{templateID}
         */
        public final APIResult getTemplate(String templateID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            // Path segments are joined as given, without encoding. An id containing "/", "?" or
            // spaces changes the URL that is requested.
            String result = get(_url + "/api/1/templates/" + templateID, data);
            return new APIResult(result);
        }
        /**
         * Test a Template
         * POST /api/1/templates/{templateID}/test
         */
        public final APIResult testTemplate(String templateID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/templates/" + templateID + "/test", data);
            return new APIResult(result);
        }
        /**
         * Create a new Template
         * POST /api/1/templates
         */
        public final APIResult createTemplate(String id, String title, String description, String graph, String graphPath) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("id", String.valueOf(id));
            data.put("title", String.valueOf(title));
            data.put("description", String.valueOf(description));
            data.put("graph", String.valueOf(graph));
            data.put("graphPath", String.valueOf(graphPath));
            String result = post(_url + "/api/1/templates", data);
            return new APIResult(result);
        }
        /**
         * List Completed Media Packages
         * GET /api/1/mediaPackages
         */
        public final APIResult getMediaPackages(int page, int perPage) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            // Numbers are sent as their decimal text, for example page=2&perPage=50&.
            data.put("page", String.valueOf(page));
            data.put("perPage", String.valueOf(perPage));
            String result = get(_url + "/api/1/mediaPackages", data);
            return new APIResult(result);
        }
        /**
         * Get a Media Package
         * GET /api/1/mediaPackages/{mediaPackageID}
         */
        public final APIResult getMediaPackage(String mediaPackageID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/mediaPackages/" + mediaPackageID, data);
            return new APIResult(result);
        }
        /**
         * Attach an Element to a Media Package Output
         * POST /api/1/mediaPackages/{mediaPackageID}/outputs/{outputID}
         */
        public final APIResult attachToMediaPackage(String mediaPackageID, String outputID, String element) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("element", String.valueOf(element));
            String result = post(_url + "/api/1/mediaPackages/" + mediaPackageID + "/outputs/" + outputID, data);
            return new APIResult(result);
        }
        /**
         * Publish a Media Package
         * POST /api/1/mediaPackages/{mediaPackageID}/publish
         */
        public final APIResult publishMediaPackage(String mediaPackageID, String publishRequest) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("publishRequest", String.valueOf(publishRequest));
            String result = post(_url + "/api/1/mediaPackages/" + mediaPackageID + "/publish", data);
            return new APIResult(result);
        }
        /**
         * Test a Publishing Configuration
         * POST /api/1/publishing/test
         */
        public final APIResult testPublisherConfiguration(String publishRequest) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("publishRequest", String.valueOf(publishRequest));
            String result = post(_url + "/api/1/publishing/test", data);
            return new APIResult(result);
        }
        /**
         * Get Saved Publishing Configurations
         * GET /api/1/publishing/configurations
         */
        public final APIResult getSavedConfigurations(String id) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("id", String.valueOf(id));
            String result = get(_url + "/api/1/publishing/configurations", data);
            return new APIResult(result);
        }
        /**
         * Update a Saved Publishing Configuration
         * POST /api/1/publishing/configurations/{id}/{timeStamp}
         */
        public final APIResult updateSavedConfiguration(String id, long timestamp, String config) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("config", String.valueOf(config));
            // The long timestamp is written into the path as decimal digits.
            String result = post(_url + "/api/1/publishing/configurations/" + id + "/" + timestamp, data);
            return new APIResult(result);
        }
        /**
         * Delete a Saved Publishing Configuration
         * DELETE /api/1/publishing/configurations/{id}/{timeStamp}
         */
        public final APIResult deleteSavedConfiguration(String id, long timestamp) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = delete(_url + "/api/1/publishing/configurations/" + id + "/" + timestamp, data);
            return new APIResult(result);
        }
    }

    /**
     * API for building graphs out of nodes, linking and configuring the nodes, and capturing with
     * them.
     */
    public final GraphBuilder graphBuilder = new GraphBuilder();

    public class GraphBuilder {
        /**
         * List Graphs
         * GET /api/1/graphBuilder
         */
        public final APIResult listGraphs(String prefix) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("prefix", String.valueOf(prefix));
            String result = get(_url + "/api/1/graphBuilder", data);
            return new APIResult(result);
        }
        /**
         * Save Graph
         * POST /api/1/graphBuilder/{rootPluginID}/save
         */
        public final APIResult save(String rootPluginID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID + "/save", data);
            return new APIResult(result);
        }
        /**
         * Copy Graph
         * POST /api/1/graphBuilder/{rootPluginID}/copy
         */
        public final APIResult copy(String rootPluginID, String copyTo) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("copyTo", String.valueOf(copyTo));
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID + "/copy", data);
            return new APIResult(result);
        }
        /**
         * Create a New Node
         * POST /api/1/graphBuilder/{rootPluginID}/createNode
         */
        public final APIResult createNode(String rootPluginID, String pluginID, String config, int parentNodeIDs) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("pluginID", String.valueOf(pluginID));
            data.put("config", String.valueOf(config));
            // Only a single int is sent here, as one decimal value.
            data.put("parentNodeIDs", String.valueOf(parentNodeIDs));
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID + "/createNode", data);
            return new APIResult(result);
        }
        /**
         * Start Capture
         * POST /api/1/graphBuilder/{rootPluginID}/startCapture
         */
        public final APIResult startCapture(String rootPluginID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID + "/startCapture", data);
            return new APIResult(result);
        }
        /**
         * Stop Capturing
         * POST /api/1/graphBuilder/{rootPluginID}/stopCapture
         */
        public final APIResult stopCapture(String rootPluginID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID + "/stopCapture", data);
            return new APIResult(result);
        }
        /**
         * Link Nodes
         * POST /api/1/graphBuilder/{rootPluginID}/nodes/{nodeID}/link
         */
        public final APIResult linkNode(String rootPluginID, int nodeID, int parentNodeIDs, int childNodeIDs) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("parentNodeIDs", String.valueOf(parentNodeIDs));
            data.put("childNodeIDs", String.valueOf(childNodeIDs));
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID + "/nodes/" + nodeID + "/link", data);
            return new APIResult(result);
        }
        /**
         * Get Node Options
         * GET /api/1/graphBuilder/{rootPluginID}/nodes/{nodeID}/options
         */
        public final APIResult nodeOptions(String rootPluginID, int nodeID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/graphBuilder/" + rootPluginID + "/nodes/" + nodeID + "/options", data);
            return new APIResult(result);
        }
        /**
         * Set the Configuration on a Node
         * POST /api/1/graphBuilder/{rootPluginID}/nodes/{nodeID}/configure
         */
        public final APIResult configureNode(String rootPluginID, int nodeID, String config) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("config", String.valueOf(config));
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID + "/nodes/" + nodeID + "/configure", data);
            return new APIResult(result);
        }
        /**
         * Invoke a Service
         * POST /api/1/graphBuilder/{rootPluginID}/nodes/{nodeID}/services/{serviceName}
         */
        public final APIResult invokeService(String rootPluginID, int nodeID, String serviceName, String args) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("args", String.valueOf(args));
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID + "/nodes/" + nodeID + "/services/" + serviceName, data);
            return new APIResult(result);
        }
        /**
         * Describe a Node
         * GET /api/1/graphBuilder/{rootPluginID}/nodes/{nodeID}
         */
        public final APIResult getNode(String rootPluginID, int nodeID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/graphBuilder/" + rootPluginID + "/nodes/" + nodeID, data);
            return new APIResult(result);
        }
        /**
         * Remove a Node from the Graph
         * DELETE /api/1/graphBuilder/{rootPluginID}/nodes/{nodeID}
         */
        public final APIResult removeNode(String rootPluginID, int nodeID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = delete(_url + "/api/1/graphBuilder/" + rootPluginID + "/nodes/" + nodeID, data);
            return new APIResult(result);
        }
        /**
         * Describe a Complete Graph
         * GET /api/1/graphBuilder/{rootPluginID}
         */
        public final APIResult getGraph(String rootPluginID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/graphBuilder/" + rootPluginID, data);
            return new APIResult(result);
        }
        /**
         * Build a Graph
         * POST /api/1/graphBuilder/{rootPluginID}
         */
        public final APIResult make(String rootPluginID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/graphBuilder/" + rootPluginID, data);
            return new APIResult(result);
        }
    }

    /**
     * Create, update and retrieve scheduled events.
     */
    public final Scheduler scheduler = new Scheduler();

    public class Scheduler {
        /**
         * Create an Event
         * POST /api/1/scheduler/create
         */
        public final APIResult createEvent(String presentationTitle, String template, String speaker, int duration, int startTime, String tags) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("presentationTitle", String.valueOf(presentationTitle));
            data.put("template", String.valueOf(template));
            data.put("speaker", String.valueOf(speaker));
            data.put("duration", String.valueOf(duration));
            data.put("startTime", String.valueOf(startTime));
            data.put("tags", String.valueOf(tags));
            String result = post(_url + "/api/1/scheduler/create", data);
            return new APIResult(result);
        }
        /**
         * Create a Group of Events
         * POST /api/1/scheduler/createGroup
         */
        public final APIResult createEventGroup(String presentationTitle, String template, String speaker, int duration, int startTime, int recurrenceEnd, String days, String tags) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("presentationTitle", String.valueOf(presentationTitle));
            data.put("template", String.valueOf(template));
            data.put("speaker", String.valueOf(speaker));
            data.put("duration", String.valueOf(duration));
            data.put("startTime", String.valueOf(startTime));
            data.put("recurrenceEnd", String.valueOf(recurrenceEnd));
            data.put("days", String.valueOf(days));
            data.put("tags", String.valueOf(tags));
            String result = post(_url + "/api/1/scheduler/createGroup", data);
            return new APIResult(result);
        }
        /**
         * Update an Event
         * POST /api/1/scheduler/{uid}
         */
        public final APIResult updateEvent(String uid, String presentationTitle, String template, String speaker, int duration, int startTime, String tags) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("presentationTitle", String.valueOf(presentationTitle));
            data.put("template", String.valueOf(template));
            data.put("speaker", String.valueOf(speaker));
            data.put("duration", String.valueOf(duration));
            data.put("startTime", String.valueOf(startTime));
            data.put("tags", String.valueOf(tags));
            String result = post(_url + "/api/1/scheduler/" + uid, data);
            return new APIResult(result);
        }
        /**
         * Get an Event
         * GET /api/1/scheduler/{uid}
         */
        public final APIResult getEvent(String uid) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/scheduler/" + uid, data);
            return new APIResult(result);
        }
        /**
         * Get Events in a Range
         * GET /api/1/scheduler
         */
        public final APIResult getEvents(String speaker, String range, int rangeStart, int rangeEnd) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("speaker", String.valueOf(speaker));
            data.put("range", String.valueOf(range));
            data.put("rangeStart", String.valueOf(rangeStart));
            data.put("rangeEnd", String.valueOf(rangeEnd));
            String result = get(_url + "/api/1/scheduler", data);
            return new APIResult(result);
        }
    }

    /**
     * Status information about the unit, its network, disk space, capture state, devices and
     * schedule.
     */
    public final Status status = new Status();

    public class Status {
        /**
         * Unit Status
         * GET /api/1/status
         */
        public final APIResult getUnitStatus(long since) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("since", String.valueOf(since));
            String result = get(_url + "/api/1/status", data);
            return new APIResult(result);
        }
        /**
         * Status for Unit
         * GET /api/1/status/unit
         */
        public final APIResult getUnitInfo() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/status/unit", data);
            return new APIResult(result);
        }
        /**
         * Status for Network Interfaces
         * GET /api/1/status/network
         */
        public final APIResult getNetworkInfo() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/status/network", data);
            return new APIResult(result);
        }
        /**
         * Status for Free Disk Space
         * GET /api/1/status/space
         */
        public final APIResult getDiskSpaceInfo() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/status/space", data);
            return new APIResult(result);
        }
        /**
         * Status for Capture Information
         * GET /api/1/status/capture
         */
        public final APIResult getCaptureState() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/status/capture", data);
            return new APIResult(result);
        }
        /**
         * Status for Connected Capture Devices
         * GET /api/1/status/devices
         */
        public final APIResult getConnectedDevices() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/status/devices", data);
            return new APIResult(result);
        }
        /**
         * Status for the Unit's Schedule
         * GET /api/1/status/schedule
         */
        public final APIResult getTodaysSchedule() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/status/schedule", data);
            return new APIResult(result);
        }
    }

    /**
     * Query and modify the unit's speaker list.
     */
    public final Speakers speakers = new Speakers();

    public class Speakers {
        /**
         * Get All Speakers
         * GET /api/1/speakers
         */
        public final APIResult getSpeakers() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/speakers", data);
            return new APIResult(result);
        }
        /**
         * Create a Speaker
         * POST /api/1/speakers
         */
        public final APIResult createSpeaker(String name, String email, String bio, String credentials, String rss) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("name", String.valueOf(name));
            data.put("email", String.valueOf(email));
            data.put("bio", String.valueOf(bio));
            data.put("credentials", String.valueOf(credentials));
            data.put("rss", String.valueOf(rss));
            String result = post(_url + "/api/1/speakers", data);
            return new APIResult(result);
        }
        /**
         * Update a Speaker
         * POST /api/1/speakers/{speakerID}
         */
        public final APIResult updateSpeaker(int speakerID, String name, String email, String bio, String credentials, String rss) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("name", String.valueOf(name));
            data.put("email", String.valueOf(email));
            data.put("bio", String.valueOf(bio));
            data.put("credentials", String.valueOf(credentials));
            data.put("rss", String.valueOf(rss));
            String result = post(_url + "/api/1/speakers/" + speakerID, data);
            return new APIResult(result);
        }
        /**
         * Delete a Speaker
         * DELETE /api/1/speakers/{speakerID}
         */
        public final APIResult deleteSpeaker(int speakerID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = delete(_url + "/api/1/speakers/" + speakerID, data);
            return new APIResult(result);
        }
    }

    /**
     * Status of the nodes in the graph for an individual capture session.
     */
    public final SessionStatus sessionStatus = new SessionStatus();

    public class SessionStatus {
        /**
         * Get a Session Status
         * GET /api/1/sessionStatus/{sessionID}/nodes
         */
        public final APIResult allNodes(String sessionID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/sessionStatus/" + sessionID + "/nodes", data);
            return new APIResult(result);
        }
    }

    /**
     * Output files of an individual capture session.
     */
    public final SessionOutput sessionOutput = new SessionOutput();

    public class SessionOutput {
        /**
         * Get Files for a Specific Node
         * GET /api/1/sessionOutput/{rootPluginID}/nodes/{nodeID}
         */
        public final APIResult forNode(String rootPluginID, int nodeID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/sessionOutput/" + rootPluginID + "/nodes/" + nodeID, data);
            return new APIResult(result);
        }
        /**
         * Get a Specific File for a Node
         * GET /api/1/sessionOutput/{rootPluginID}/nodes/{nodeID}/{fileName}
         */
        public final APIResult getFile(String rootPluginID, int nodeID, String fileName) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/sessionOutput/" + rootPluginID + "/nodes/" + nodeID + "/" + fileName, data);
            return new APIResult(result);
        }
        /**
         * Get Files for All Nodes
         * GET /api/1/sessionOutput/{rootPluginID}
         */
        public final APIResult forAllNodes(String rootPluginID) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/sessionOutput/" + rootPluginID, data);
            return new APIResult(result);
        }
    }

    /**
     * Read and update settings on the capture unit.
     */
    public final Settings settings = new Settings();

    public class Settings {
        /**
         * Get a Setting
         * GET /api/1/settings/{key}
         */
        public final APIResult getSetting(String key) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/settings/" + key, data);
            return new APIResult(result);
        }
        /**
         * Set a Setting
         * POST /api/1/settings/{key}
         */
        public final APIResult setSetting(String key, String value) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("value", String.valueOf(value));
            String result = post(_url + "/api/1/settings/" + key, data);
            return new APIResult(result);
        }
        /**
         * Get All Settings
         * GET /api/1/settings
         */
        public final APIResult getSettings() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/settings", data);
            return new APIResult(result);
        }
        /**
         * Set Many Settings
         * POST /api/1/settings
         */
        public final APIResult setSettings(String settings) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("settings", String.valueOf(settings));
            String result = post(_url + "/api/1/settings", data);
            return new APIResult(result);
        }
    }

    /**
     * Users known to the unit.
     */
    public final Users users = new Users();

    public class Users {
        /**
         * Get Users
         * GET /api/1/users
         */
        public final APIResult getUsers() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/users", data);
            return new APIResult(result);
        }
    }

    /**
     * General maintenance operations on the unit itself.
     */
    public final Maintenance maintenance = new Maintenance();

    public class Maintenance {
        /**
         * Reboot
         * POST /api/1/maintenance/reboot
         */
        public final APIResult reboot() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/maintenance/reboot", data);
            return new APIResult(result);
        }
    }

    /**
     * Query and set values for plugins, and call their services.
     */
    public final Plugins plugins = new Plugins();

    public class Plugins {
        /**
         * Get the List of Plugins
         * GET /api/1/plugins
         */
        public final APIResult getPlugins() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/plugins", data);
            return new APIResult(result);
        }
        /**
         * Get Settings for a Plugin
         * GET /api/1/plugins/{pluginName}/settings
         */
        public final APIResult getSettingsForPlugin(String pluginName) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/plugins/" + pluginName + "/settings", data);
            return new APIResult(result);
        }
        /**
         * Set Plugin Settings
         * POST /api/1/plugins/{pluginName}/settings
         */
        public final APIResult setSettingsForPlugin(String pluginName, String settings) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("settings", String.valueOf(settings));
            String result = post(_url + "/api/1/plugins/" + pluginName + "/settings", data);
            return new APIResult(result);
        }
        /**
         * Call a Service on the Plugin
         * POST /api/1/plugins/{pluginName}/{serviceName}
         */
        public final APIResult callPluginService(String pluginName, String serviceName, String args) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("args", String.valueOf(args));
            String result = post(_url + "/api/1/plugins/" + pluginName + "/" + serviceName, data);
            return new APIResult(result);
        }
    }

    /**
     * Audio and video devices on the unit, and their redetection.
     */
    public final Devices devices = new Devices();

    public class Devices {
        /**
         * Get Audio Devices
         * GET /api/1/devices/audio
         */
        public final APIResult getAudioDevices() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/devices/audio", data);
            return new APIResult(result);
        }
        /**
         * Get Video Devices
         * GET /api/1/devices/video
         */
        public final APIResult getVideoDevices() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/devices/video", data);
            return new APIResult(result);
        }
        /**
         * Redetect Devices
         * POST /api/1/devices/redetect
         */
        public final APIResult redetect() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = post(_url + "/api/1/devices/redetect", data);
            return new APIResult(result);
        }
        /**
         * Redetect Devices Progress
         * GET /api/1/devices/redetect/progress
         */
        public final APIResult redetectProgress() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            String result = get(_url + "/api/1/devices/redetect/progress", data);
            return new APIResult(result);
        }
    }

    /**
     * Each result keeps both the raw text and the parsed tree. Nested results share parts of the
     * parent's parsed objects.
     */
    public class APIResult {

        /**
         * Standard body of the http response.
         */
        private String _stringBody;

        /**
         * Deserialized object of _stringBody. APIResult generally refers to a point in the tree of
         * the response.
         */
        private Object _parsedBody;

        /**
         * Parsing happens right away, so a body the serializer cannot read fails here as an
         * APIException. That includes the empty body a successful request may return.
         */
        APIResult(String body) {
            _stringBody = body;
            try {
                _parsedBody = _serializer.deserialize(body);
            } catch (Exception exception) {
                throw new APIException("Problem deserializing data: " + exception.getLocalizedMessage(), exception);
            }
        }

        /**
         * This is used for nested results, so a subtree that is already parsed is not parsed
         * again.
         */
        APIResult(String body, Object parsedBody) {
            _stringBody = body;
            _parsedBody = parsedBody;
        }

        /**
         * Get the parsed body of this result as a plain Object. This is the whole response body,
         * or a nested object if this result was obtained through a key.
         * @return Parsed body of this result.
         */
        public Object get() {
            return _parsedBody;
        }

        /**
         * A missing key gives a result whose value is null, not an exception.
         */
        public APIResult get(String key) {
            return get(key, null);
        }

        public APIResult get(String key, Object defaultValue) {
            // A key may be a whole path such as "a->b[0]", not just one field.
            Navigator navigator = new Navigator(get());
            Object obj = navigator.navigate(key, defaultValue);
            try {
                // A missing or null value becomes the body text "null" without calling the
                // serializer. The parsed value is passed along, so the child result is not parsed
                // a second time.
                String parsed = (obj != null) ? _serializer.serialize(obj) : "null";
                return new APIResult(parsed, obj);
            } catch (Exception exception) {
                throw new APIException("Problem serializing data: " + exception.getLocalizedMessage(), exception);
            }
        }

        /**
         * An int key is looked up as its decimal text. On a list it is an index, and on a map it
         * matches the key "3", not 3.
         */
        public APIResult get(int key) {
            return get(String.valueOf(key));
        }

        public APIResult get(int key, Object defaultValue) {
            return get(String.valueOf(key), defaultValue);
        }

        /**
         * A Map gives its keys in the map's own order. A Collection gives the indices 0 to size-1.
         * Scalars, strings and null give an empty list.
         */
        public List<?> keys() {
            if (_parsedBody instanceof Map) {
                return Collections.unmodifiableList(new ArrayList(((Map) _parsedBody).keySet()));
            } else if (_parsedBody instanceof Collection) {
                List list = new ArrayList();
                for (int i = 0; i < ((Collection) _parsedBody).size(); i++) {
                    list.add(i);
                }
                return Collections.unmodifiableList(list);
            }
            return Collections.EMPTY_LIST;
        }

        public List<APIResult> values() {
            List<APIResult> vals = new ArrayList<APIResult>();
            for (Object key : keys()) {
                // Each key is used again as a path. A map key containing "->", "::" or brackets is
                // therefore split into steps and may not find its own value.
                vals.add(get(key.toString()));
            }
            return Collections.unmodifiableList(vals);
        }

        public double toDouble() {
            // A non-numeric value is parsed from its text, and a null value throws
            // NullPointerException.
            return (_parsedBody instanceof Number) ? (((Number) _parsedBody).doubleValue()) : Double.parseDouble(_parsedBody.toString());
        }

        public int toInt() {
            // Number.intValue truncates and wraps, so 3.9 becomes 3. Text such as "3.9" throws
            // NumberFormatException.
            return (_parsedBody instanceof Number) ? (((Number) _parsedBody).intValue()) : Integer.parseInt(_parsedBody.toString());
        }

        public long toLong() {
            return (_parsedBody instanceof Number) ? (((Number) _parsedBody).longValue()) : Long.parseLong(_parsedBody.toString());
        }

        @Override
        public String toString() {
            // A null value throws NullPointerException here.
            return _parsedBody.toString();
        }

        /**
         * For a nested result this is the re-serialized subtree, or "null", not text taken from
         * the server response.
         */
        public String toUnparsedString() {
            return _stringBody;
        }

    }

    /**
     * The exception is unchecked, so callers are not forced to catch transport or parsing
     * failures.
     */
    public static class APIException extends RuntimeException {
        APIException(String message) {
            super(message);
        }

        APIException(Throwable t) {
            super(t);
        }

        APIException(String message, Throwable t) {
            super(message, t);
        }
    }

    /**
     * Serializes/deserializes Java objects to/from JSON strings readable by CaptureCast. Any
     * objects you use should be JSON-compatible. Implement this interface with your JSON library
     * and pass it to setSerializer(Serializer).
     */
    public interface Serializer {
        /**
         * Convert an object into JSON.
         *
         * @param object the object to serialize. It must be JSON compatible!
         * @return The serialized JSON string.
         */
        public String serialize(Object object);
        /**
         * Convert a JSON string into a Java object.
         *
         * @param data JSON data to deserialize.
         * @return The resulting object.
         */
        public Object deserialize(String data);

        /**
         * The default Serializer. It uses Jackson's ObjectMapper through reflection when it is on
         * the classpath, and otherwise passes strings through unchanged.
         */
        public static class Default implements Serializer {

            private Method _readValue;
            private Method _writeValue;
            private Object _objectMapper;

            @Override
            public String serialize(Object object) {
                Method writeValue = getWriteMethod();
                // Without Jackson, objects are written with toString, so a Map comes out in Java's
                // own text form rather than as JSON.
                if (writeValue == null)
                    return object.toString();
                try {
                    return (String) writeValue.invoke(getObjectMapper(), object);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }

            @Override
            public Object deserialize(String string) {
                Method readValue = getReadMethod();
                if (readValue == null)
                    return string;
                try {
                    Class deserializeTo = Map.class;
                    // The target type is chosen from the first characters of the body. A body
                    // starting with "[" becomes a List, one starting with a quote becomes a
                    // String, and true or false becomes a Boolean. Anything else, including
                    // numbers and an empty body, is read as a Map.
                    if (string.startsWith("[")) {
                        deserializeTo = List.class;
                    } else if (string.startsWith("\"")) {
                        deserializeTo = String.class;
                    } else if (string.equalsIgnoreCase("true") || string.equalsIgnoreCase("false")) {
                        deserializeTo = Boolean.class;
                    }
                    return readValue.invoke(getObjectMapper(), string, deserializeTo);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }

            private Method getReadMethod() {
                // The reflected method is looked up once and cached. These lazy fields are set
                // without locking.
                if (_readValue == null) {
                    Object mapper = getObjectMapper();
                    if (mapper == null)
                        return null;
                    try {
                        // This matches the readValue(String, Class) overload, which deserialize
                        // calls with the body and the chosen target class.
                        _readValue = mapper.getClass().getMethod("readValue", String.class, Class.class);
                    } catch (Exception exception) {
                        throw new RuntimeException(exception);
                    }
                }
                return _readValue;
            }

            private Method getWriteMethod() {
                if (_writeValue == null) {
                    Object mapper = getObjectMapper();
                    if (mapper == null)
                        return null;
                    try {
                        _writeValue = mapper.getClass().getMethod("writeValueAsString", Object.class);
                    } catch (Exception exception) {
                        throw new RuntimeException(exception);
                    }
                }
                return _writeValue;
            }

            private Object getObjectMapper() {
                if (_objectMapper == null) {
                    try {
                        // This looks up the Jackson 1.x ObjectMapper by name, so Jackson does not
                        // have to be present when the class is compiled.
                        Class omClass = Class.forName("org.codehaus.jackson.map.ObjectMapper");
                        _objectMapper = omClass.newInstance();
                    } catch (ClassNotFoundException cnfe) {
                        // Jackson isn't on the classpath; strings are passed through unchanged.
                    } catch (Exception exception) {
                        throw new RuntimeException(exception);
                    }
                }
                return _objectMapper;
            }

        }
    }

    /**
     * Internal class to help with pulling nested keys out of an object.
     */
    private static class Navigator {

        private Object _subject;

        public Navigator(Object subject) {
            _subject = subject;
        }

        public Object navigate(String path) {
            return navigate(path, null);
        }

        public <VALUE> VALUE navigate(String path, VALUE defaultValue) {
            List<String> pathparts = parseNavString(path);
            Object subject = _subject;
            for (String part : pathparts) {
                // A step that meets anything other than a Map or a List is skipped, and the
                // current value stays as it is. So a path that goes past a scalar returns that
                // scalar, not the default.
                if (subject instanceof Map) {
                    Map map = (Map) subject;
                    // The default is returned only when the key is absent. A key that is present
                    // with a null value returns null.
                    if (!map.containsKey(part)) {
                        return defaultValue;
                    }
                    subject = map.get(part);
                } else if (subject instanceof List) {
                    // A non-numeric step on a list throws NumberFormatException. A negative index
                    // passes the size check and then fails in list.get.
                    int index = Integer.parseInt(part);
                    List list = (List) subject;
                    // An index equal to or past the end returns the default rather than throwing.
                    // For example, index 3 on a list of size 3 returns the default.
                    if (list.size() <= index)
                        return defaultValue;
                    subject = list.get(index);
                }
            }
            // The cast is unchecked, so a wrong VALUE type only fails where the caller uses the
            // result.
            return (VALUE) subject;
        }


        /**
         * Split a navigation path into its component parts. Parts separated by "->" or "::" and
         * array brackets are extracted into steps to retrieve in a loop.
         *
         * @param navString Path to navigate into a nested structure.
         * @return A list containing the steps to take to navigate through the structure
         */
        private static List<String> parseNavString(String navString) {
            Matcher matches = Pattern.compile("\\[(.*?)\\]").matcher(navString);
            while (matches.find()) {
                String expression = matches.group();
                // Each bracketed index becomes a "->" step, so "items[2]->name" becomes
                // "items->2->name" before splitting. String.replace swaps every copy of that
                // bracket text at once, so a later match of the same text finds nothing left to
                // change.
                navString = navString.replace(expression, "->" + expression.substring(1, expression.length() - 1));
            }
            // Both "->" and "::" separate steps, so "a::b" and "a->b" give the same path. An empty
            // path gives one empty step, which only matches a map key "". A leading "[0]" gives an
            // empty first step.
            return Arrays.asList(navString.split("->|::"));
        }

    }

    private String buildQueryString(Map<String, ?> data) throws IOException {
        StringBuilder qs = new StringBuilder();
        for (Map.Entry entry : data.entrySet()) {
            if (entry.getValue() != null) {
                // Keys are sent as they are; only values are URL-encoded as UTF-8. Entries whose
                // value is null are dropped. Every pair ends with "&", so {page=1, perPage=20}
                // becomes "page=1&perPage=20&".
                qs.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "utf-8")).append("&");
            }
        }
        return qs.toString();
    }

    private String readInput(InputStream input) throws IOException {
        StringBuilder output = new StringBuilder();
        // The response is decoded as UTF-8, the charset the unit's JSON is sent in, whatever the
        // platform's default charset is.
        BufferedReader in = new BufferedReader(new InputStreamReader(input, "utf-8"));
        String line = in.readLine();
        while (line != null) {
            // Line breaks are normalized to "\n". trim then removes the final newline and any
            // surrounding whitespace, so "{}\r\n" becomes "{}".
            output.append(line).append("\n");
            line = in.readLine();
        }
        in.close();
        return output.toString().trim();
    }

    private String get(String address, Map<String, ?> data) {
        try {
            // A "?" is always added, even with no parameters. An empty map gives "address?".
            URL url = new URL(address + "?" + buildQueryString(data));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(_timeout);
            connection.setConnectTimeout(_timeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Host", URI.create(address).getHost());
            // getInputStream throws IOException when the HTTP status is an error. That exception
            // is wrapped in APIException, and the error body is not read.
            return readInput(connection.getInputStream());
        } catch (Exception exception) {
            throw new APIException(exception);
        }
    }

    private String post(String address, Map<String, ?> data) {
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(_timeout);
            connection.setConnectTimeout(_timeout);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
            connection.setRequestProperty("Host", URI.create(address).getHost());
            // Output must be enabled before getOutputStream is called. Otherwise HttpURLConnection
            // refuses to open the request body.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The parameters are sent as a form-encoded body, in the same format buildQueryString
            // produces for GET.
            out.write(buildQueryString(data).getBytes("utf-8"));
            out.flush();
            out.close();
            return readInput(connection.getInputStream());
        } catch (Exception exception) {
            throw new APIException(exception);
        }
    }

    private String put(String address, Map<String, ?> data) {
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(_timeout);
            connection.setConnectTimeout(_timeout);
            // This builds the request the same way as post, differing only in the method name.
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
            connection.setRequestProperty("Host", URI.create(address).getHost());
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(buildQueryString(data).getBytes("utf-8"));
            out.flush();
            out.close();
            return readInput(connection.getInputStream());
        } catch (Exception exception) {
            throw new APIException(exception);
        }
    }

    private String delete(String address, Map<String, ?> data) {
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(_timeout);
            connection.setConnectTimeout(_timeout);
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
            connection.setRequestProperty("Host", URI.create(address).getHost());
            // DELETE requests also carry a form body here. With an empty map, that body is an
            // empty string.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(buildQueryString(data).getBytes("utf-8"));
            out.flush();
            out.close();
            return readInput(connection.getInputStream());
        } catch (Exception exception) {
            throw new APIException(exception);
        }
    }

}
