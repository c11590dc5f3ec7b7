/*
 * Turns JSON text into MediaPackage objects. The text is parsed into maps and lists, then the
 * package fields, sources, outputs and publishing destinations are built in that order. This order
 * matters because outputs resolve source IDs against the sources already built, and destinations
 * resolve "consumes" output IDs against the built outputs. Element payloads are written back to
 * JSON and decoded by the serializer into the expected element class. Output file names are
 * resolved against the package root and must not lead outside it.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.graph.Graph;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class MediaPackageParser {
    private Element.Serializer _serializer;
    /**
     * Shared parser, also used to re-stringify element payloads for the serializer.
     */
    private JSON _json = new JSON.Default();

    public MediaPackageParser(Element.Serializer serializer) {
        _serializer = serializer;
    }

    /**
     * Accepts either a top-level array of packages or an object holding them under "packages".
     * Text that yields no parse result gives an empty list, while any other top-level JSON type
     * throws.
     */
    public List<MediaPackage> mediaPackageListFromString(StringMimeType stringVO) {
        Object parsed = _json.parse(stringVO.getContent()).or(null);
        List<Map<String, Object>> parsedList = Collections.emptyList();
        if (parsed == null) return Collections.emptyList();

        if (parsed instanceof Map) {
            // An object without a "packages" key gives an empty list.
            parsedList = (List<Map<String, Object>>) ((Map<String, Object>) parsed).getOrDefault("packages", Collections.emptyList());
        } else if (parsed instanceof List) {
            parsedList = (List<Map<String, Object>>) parsed;
        } else {
            throw new IllegalArgumentException("Expected an object or list");
        }
        // Each map becomes a package, and absent results are dropped from the list.
        return parsedList.stream().map((Map<String, Object> parsedMap) -> {
            return mediaPackageFromParsedMap(parsedMap).orNull();
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Expects a single JSON object. Unlike the list variant, a failed parse goes through
     * getOrRethrow instead of turning into an empty result.
     */
    public Optional<MediaPackage> mediaPackageFromString(StringMimeType stringVO) {
        return mediaPackageFromParsedMap((Map<String, Object>) _json.parse(stringVO.getContent(), Map.class).getOrRethrow());
    }

    /**
     * "id", "title", "creationDate", "sources", "outputs" and "publishing" are read
     * unconditionally, while "root" is optional. The linked maps keep entries in the order the
     * parsed maps iterate them.
     */
    private Optional<MediaPackage> mediaPackageFromParsedMap(Map<String, Object> parsed) {
        Map<String, MediaPackage.Source> sources = Maps.newLinkedHashMap();
        Map<String, MediaPackage.Output> outputs = Maps.newLinkedHashMap();
        Map<String, MediaPackage.Destination> destinations = Maps.newLinkedHashMap();
        MediaPackageImpl mediaPackage = new MediaPackageImpl();
        mediaPackage.setID((String) parsed.get("id"));
        mediaPackage.setTitle((String) parsed.get("title"));
        // The number is taken as milliseconds since the epoch, so 0 becomes 1970-01-01T00:00Z. A
        // missing value fails when it is unboxed.
        mediaPackage.setCreationDate(new Date(((Number) parsed.get("creationDate")).longValue()));

        // Without a root, no output of this package gets a file.
        if (parsed.containsKey("root")) {
            mediaPackage.setRoot(Optional.of(new File((String) parsed.get("root"))));
        }

        for (Map.Entry<String, Object> entry : ((Map<String, Object>) parsed.get("sources")).entrySet()) {
            sources.put(entry.getKey(), sourceFromParsedMap((Map<String, Object>) entry.getValue()));
        }
        // Must follow the sources loop, because each output looks up its source IDs in the
        // finished sources map.
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) parsed.get("outputs")).entrySet()) {
            outputs.put(entry.getKey(), outputFromParsedMap(mediaPackage, (Map<String, Object>) entry.getValue(), sources));
        }
        // Must follow the outputs loop, because destinations resolve their "consumes" IDs against
        // it.
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) parsed.get("publishing")).entrySet()) {
            destinations.put(entry.getKey(), destinationFromParsedMap((Map<String, Object>) entry.getValue(), outputs));
        }

        mediaPackage.setSources(sources);
        mediaPackage.setOutputs(outputs);
        mediaPackage.setPublishing(destinations);
        return Optional.of(mediaPackage);
    }

    /**
     * Elements are added in the fixed order videoFrame, audioFormat, asset, metadata, whatever the
     * key order in the JSON, and absent keys are skipped. Optional.get() throws if the serializer
     * returns no element for a present key.
     */
    private MediaPackage.Source sourceFromParsedMap(Map<String, Object> parsed) {
        SourceImpl source = new SourceImpl();
        source.setSourceID((String) parsed.get("sourceID"));
        List<Element> sourceElements = Lists.newArrayList();
        if (parsed.containsKey("videoFrame")) {
            sourceElements.add(elementFromParsedMap(parsed.get("videoFrame"), VideoFrame.class).get());
        }
        if (parsed.containsKey("audioFormat")) {
            sourceElements.add(elementFromParsedMap(parsed.get("audioFormat"), AudioFormat.class).get());
        }
        if (parsed.containsKey("asset")) {
            sourceElements.add(elementFromParsedMap(parsed.get("asset"), Asset.class).get());
        }
        if (parsed.containsKey("metadata")) {
            sourceElements.add(elementFromParsedMap(parsed.get("metadata"), Metadata.class).get());
        }
        source.setElements(sourceElements);
        return source;
    }

    private MediaPackage.Output outputFromParsedMap(MediaPackage mediaPackage, Map<String, Object> parsed, Map<String, MediaPackage.Source> sources) {
        // "entry" and a decodable "element" are required for every output.
        OutputImpl output = new OutputImpl((String) parsed.get("entry"), elementFromParsedMap(parsed.get("element"), Element.class).get());

        List<String> sourceIds = (List<String>) parsed.get("sources");
        if (sourceIds != null) {
            // Unknown IDs are dropped silently: with only "cam1" defined, ["cam1", "x"] yields a
            // single source. Without a "sources" key the setter is not called at all.
            output.setSources(sourceIds.stream().map(sourceId -> sources.get(sourceId)).filter(Objects::nonNull).collect(Collectors.toList()));
        }

        // The file is set only when a package with a root is passed, so outputs nested in
        // destinations, which pass null, never get a file.
        if (mediaPackage != null && mediaPackage.getRoot().isPresent() && parsed.containsKey("file")) {
            output.setFile(new File(mediaPackage.getRoot().get(), relativeFileName((String) parsed.get("file"))));
        }
        if (parsed.containsKey("type")) {
            output.setType((String) parsed.get("type"));
        }
        return output;
    }

    /**
     * The name is normalized before checking, then rejected if it is absolute, has a root, or
     * still starts with "..". For example, "clips/../a.mp4" becomes "a.mp4" and passes,
     * "clips/../../a.mp4" becomes "../a.mp4" and throws, and "/tmp/a.mp4" throws. The original
     * string, not the normalized one, is returned, and null passes through unchanged.
     */
    private String relativeFileName(String fileName) {
        if (fileName == null) return null;
        final Path relative = Paths.get(fileName).normalize();
        if (relative.isAbsolute() || relative.getRoot() != null || relative.startsWith("..")) {
            throw new IllegalArgumentException("Output file must stay inside the media package root: " + fileName);
        }
        return fileName;
    }

    /**
     * "consumes" must be a list of output IDs from the package, and IDs with no matching output
     * are dropped. "outputs" must be a map of nested output definitions.
     */
    private MediaPackage.Destination destinationFromParsedMap(Map<String, Object> parsed, Map<String, MediaPackage.Output> outputs) {
        DestinationImpl destination = new DestinationImpl();
        List<String> sourceOutputIds = (List<String>) parsed.get("consumes");
        destination.setConsumes(sourceOutputIds.stream().map(outputId -> outputs.get(outputId)).filter(Objects::nonNull).collect(Collectors.toList()));

        Map<String, MediaPackage.Output> destinationOutputs = Maps.newLinkedHashMap();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) parsed.get("outputs")).entrySet()) {
            // Nested outputs are built with no package and an empty source map, so they get no
            // file, and any listed source IDs resolve to an empty list.
            destinationOutputs.put(entry.getKey(), outputFromParsedMap(null, (Map<String, Object>) entry.getValue(), Collections.emptyMap()));
        }
        destination.setOutputs(destinationOutputs);
        return destination;
    }

    /**
     * Writes the parsed value back to JSON text so the serializer can decode it as the requested
     * element class. The result is absent when the serializer produces nothing.
     */
    private <ELEMENT extends Element> Optional<ELEMENT> elementFromParsedMap(Object object, Class<ELEMENT> elementClass) {
        return _serializer.elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, _json.stringify(object).getOrRethrow()), elementClass);
    }

    /**
     * Mutable holder filled through setters by the parser. Until the setters run, root and graph
     * are absent and the three maps are empty.
     */
    private class MediaPackageImpl implements MediaPackage {
        private Optional<File> _root = Optional.absent();
        private String _title;
        private String _ID;
        private Date _creationDate;
        private Optional<Graph> _graph = Optional.absent();
        private Map<String, Source> _sources = Collections.emptyMap();
        private Map<String, Output> _outputs = Collections.emptyMap();
        private Map<String, Destination> _publishing = Collections.emptyMap();

        @Override
        public Optional<File> getRoot() {
            return _root;
        }

        @Override
        public String getTitle() {
            return _title;
        }

        @Override
        public String getID() {
            return _ID;
        }

        public Date getCreationDate() {
            return _creationDate;
        }

        public Optional<Graph> getGraph() {
            return _graph;
        }

        @Override
        public Map<String, Source> getSources() {
            return _sources;
        }

        @Override
        public Map<String, Output> getOutputs() {
            return _outputs;
        }

        public Map<String, Destination> getPublishing() {
            return _publishing;
        }

        /**
         * Writes into whichever outputs map was last installed, so that map must accept puts, such
         * as the linked map the parser supplies.
         */
        public void attach(String key, Element element) {
            _outputs.put(key, new MediaPackage.Output(key, element));
        }

        public MediaPackageImpl() {
        }

        public void setRoot(Optional<File> _root) {
            this._root = _root;
        }

        public void setTitle(String _title) {
            this._title = _title;
        }

        public void setID(String _ID) {
            this._ID = _ID;
        }

        public void setCreationDate(Date _creationDate) {
            this._creationDate = _creationDate;
        }

        public void setGraph(Optional<Graph> _graph) {
            this._graph = _graph;
        }

        public void setSources(Map<String, Source> _sources) {
            this._sources = _sources;
        }

        public void setOutputs(Map<String, Output> _outputs) {
            this._outputs = _outputs;
        }

        public void setPublishing(Map<String, Destination> _publishing) {
            this._publishing = _publishing;
        }

        /**
         * Compares all eight fields, including the graph. The canEqual check keeps the comparison
         * symmetric if a subclass narrows equality.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof MediaPackageParser.MediaPackageImpl)) return false;
            final MediaPackageParser.MediaPackageImpl other = (MediaPackageParser.MediaPackageImpl)o;
            if (!other.canEqual(this)) return false;
            final Object this$_root = this.getRoot();
            final Object other$_root = other.getRoot();
            if (this$_root == null ? other$_root != null : !this$_root.equals(other$_root)) return false;
            final Object this$_title = this.getTitle();
            final Object other$_title = other.getTitle();
            if (this$_title == null ? other$_title != null : !this$_title.equals(other$_title)) return false;
            final Object this$_ID = this.getID();
            final Object other$_ID = other.getID();
            if (this$_ID == null ? other$_ID != null : !this$_ID.equals(other$_ID)) return false;
            final Object this$_creationDate = this.getCreationDate();
            final Object other$_creationDate = other.getCreationDate();
            if (this$_creationDate == null ? other$_creationDate != null : !this$_creationDate.equals(other$_creationDate))
                return false;
            final Object this$_graph = this.getGraph();
            final Object other$_graph = other.getGraph();
            if (this$_graph == null ? other$_graph != null : !this$_graph.equals(other$_graph)) return false;
            final Object this$_sources = this.getSources();
            final Object other$_sources = other.getSources();
            if (this$_sources == null ? other$_sources != null : !this$_sources.equals(other$_sources)) return false;
            final Object this$_outputs = this.getOutputs();
            final Object other$_outputs = other.getOutputs();
            if (this$_outputs == null ? other$_outputs != null : !this$_outputs.equals(other$_outputs)) return false;
            final Object this$_publishing = this.getPublishing();
            final Object other$_publishing = other.getPublishing();
            if (this$_publishing == null ? other$_publishing != null : !this$_publishing.equals(other$_publishing))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof MediaPackageParser.MediaPackageImpl;
        }

        @Override
        public int hashCode() {
            // Folds the same eight fields as equals, using multiplier 59 and 43 for null, so
            // objects that are equal hash alike.
            final int PRIME = 59;
            int result = 1;
            final Object $_root = this.getRoot();
            result = result * PRIME + ($_root == null ? 43 : $_root.hashCode());
            final Object $_title = this.getTitle();
            result = result * PRIME + ($_title == null ? 43 : $_title.hashCode());
            final Object $_ID = this.getID();
            result = result * PRIME + ($_ID == null ? 43 : $_ID.hashCode());
            final Object $_creationDate = this.getCreationDate();
            result = result * PRIME + ($_creationDate == null ? 43 : $_creationDate.hashCode());
            final Object $_graph = this.getGraph();
            result = result * PRIME + ($_graph == null ? 43 : $_graph.hashCode());
            final Object $_sources = this.getSources();
            result = result * PRIME + ($_sources == null ? 43 : $_sources.hashCode());
            final Object $_outputs = this.getOutputs();
            result = result * PRIME + ($_outputs == null ? 43 : $_outputs.hashCode());
            final Object $_publishing = this.getPublishing();
            result = result * PRIME + ($_publishing == null ? 43 : $_publishing.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "MediaPackageParser.MediaPackageImpl(_root=" + this.getRoot() + ", _title=" + this.getTitle() + ", _ID=" + this.getID() + ", _creationDate=" + this.getCreationDate() + ", _graph=" + this.getGraph() + ", _sources=" + this.getSources() + ", _outputs=" + this.getOutputs() + ", _publishing=" + this.getPublishing() + ")";
        }
    }

    /**
     * Re-declares the protected setters in this package so the parser can call them on sources it
     * builds.
     */
    private class SourceImpl extends MediaPackage.Source {
        @Override
        protected void setSourceID(String sourceID) {
            super.setSourceID(sourceID);
        }

        @Override
        protected void setElements(Iterable<Element> elements) {
            super.setElements(elements);
        }
    }

    /**
     * Re-declares the protected setters in this package so the parser can fill in sources, file
     * and type.
     */
    private class OutputImpl extends MediaPackage.Output {
        OutputImpl(String entry, Element element) {
            super(entry, element);
        }

        @Override
        protected void setSources(Iterable<? extends MediaPackage.Source> sources) {
            super.setSources(sources);
        }

        @Override
        protected void setFile(File file) {
            super.setFile(file);
        }

        @Override
        protected void setType(String type) {
            super.setType(type);
        }
    }

    /**
     * Re-declares the protected setters in this package so the parser can set consumed outputs and
     * nested outputs.
     */
    private class DestinationImpl extends MediaPackage.Destination {
        @Override
        protected void setConsumes(Iterable<? extends MediaPackage.Output> consumes) {
            super.setConsumes(consumes);
        }

        @Override
        protected void setOutputs(Map<String, ? extends MediaPackage.Output> outputs) {
            super.setOutputs(outputs);
        }
    }
}
