/*
 * Builds the processing graph that pulls one media package into a dated folder under the output
 * directory. The with methods record the package, target id, source URL, downloader plugin id,
 * processing module and output directory, and buildGraph reads them all. A node holding the
 * package's source formats comes first, then one node per output: metadata outputs go to a
 * metadata node, assets to a downloader node pointed at the source URL, and links to an external
 * asset node. A storage node is added last with those output nodes as its parents; the sources
 * metadata node is not one of them. The target id is optional and falls back to the package's own
 * id.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.utilities.PathUtilities;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import jodd.util.StringUtil;

public class MediaPackagePullerSessionBuilder
{

    /**
     * Length limit handed to StringUtil.shorten for the folder named after the media package id.
     */
    private static final int MAX_FILENAME_SIZE  = 200;
    private static final String STORAGE_PLUGIN_ID = "com.obmevan.local_storage_plugin.LocalStoragePlugin";
    private static final String SCREENSHOTS = "screenshots";

    private static final Logger LOGGER = Logger.getLogger(MediaPackagePullerSessionBuilder.class.getName());

    private JSON _json = new JSON.Default();
    private Element.Serializer _serializer = new Element.Serializer.Default();

    private String _sourceUnitURL;
    private String _targetMediaPackageId;
    private String _downloaderPluginId;
    private MediaPackage _mediaPackage;
    private MediaProcessingModule _module;
    private File _outputDirectory;

    public MediaPackage getMediaPackage() {
        return this._mediaPackage;
    }

    public String getDownloaderPluginId() {
        return this._downloaderPluginId;
    }

    public MediaPackagePullerSessionBuilder withMediaPackage(final MediaPackage mediaPackage) {
        this._mediaPackage = mediaPackage;
        return this;
    }

    public MediaPackagePullerSessionBuilder withMediaProcessingModule(final MediaProcessingModule module) {
        this._module = module;
        return this;
    }

    public MediaPackagePullerSessionBuilder withOutputDirectory(final File outputDirectory) {
        this._outputDirectory = outputDirectory;
        return this;
    }

    public MediaPackagePullerSessionBuilder withSourceUnitURL(final String sourceUnitURL) {
        this._sourceUnitURL = sourceUnitURL;
        return this;
    }

    public MediaPackagePullerSessionBuilder withDownloaderPluginId(final String downloaderPluginId) {
        this._downloaderPluginId = downloaderPluginId;
        return this;
    }

    public MediaPackagePullerSessionBuilder withTargetMediaPackageId(final String targetMediaPackageId) {
        this._targetMediaPackageId = targetMediaPackageId;
        return this;
    }

    public GraphBuilder.Graph buildGraph() {
        // The target id wins; if both it and the package id are null, firstNonNull throws.
        final String mediaPackageId = MoreObjects.firstNonNull(_targetMediaPackageId, _mediaPackage.getID());
        final String folderName = StringUtil.shorten(mediaPackageId, MAX_FILENAME_SIZE, "");

        // The graph root is the package folder inside a folder named after today's date, inside
        // the output directory.
        final File dateFolder = new File(_outputDirectory.getAbsolutePath() + File.separator +
                PathUtilities.createPathForDate(new Date()));
        final File graphRoot = new File(dateFolder.getPath() + File.separator + folderName);

        final Path basePath = dateFolder.toPath().toAbsolutePath().normalize();
        final Path rootPath = graphRoot.toPath().toAbsolutePath().normalize();
        // The id becomes part of a path. An id such as "../x" or an empty id would resolve
        // outside, or onto, the dated folder itself, so it is refused before any graph is
        // created.
        if (rootPath.equals(basePath) || !rootPath.startsWith(basePath)) {
            throw new IllegalArgumentException("Invalid media package id: " + mediaPackageId);
        }

        // The graph is created only after the path check has passed, so a refused id leaves no
        // graph behind.
        final GraphBuilder.Graph graph = _module.getGraphBuilder().get(graphRoot).make();

        // The node this returns is not kept, so the storage node does not list it as a parent.
        attachSourceMetadataNodeToGraph(graph);

        final List<GraphBuilder.Graph.Node> outputNodes = Lists.newArrayList();

        for (Map.Entry<String, MediaPackage.Output> entry : _mediaPackage.getOutputs().entrySet()) {
            final MediaPackage.Output output = entry.getValue();
            final Element element = output.getElement();

            // A serialize and parse round trip gives a separate copy, so the id, templateID and
            // path changes below leave the package's own element untouched; each get() throws if a
            // step yields nothing.
            final Element newElement = _serializer.elementFromString(
                    _serializer.elementToString(element).get()).get();

            // An element without an id takes the key it is stored under in the outputs map.
            if (newElement.getID() == null) {              
                newElement.setID(entry.getKey());
            }

            // The type is tested on the original but cast on the copy, which relies on the round
            // trip keeping the element's type.
            if (element instanceof Metadata) {
                final Metadata newMetadata = (Metadata)newElement;

                // templateID is removed only from metadata with the id "internal" or
                // "mediapackage".
                if ("internal".equals(newMetadata.getID()) || "mediapackage".equals(newMetadata.getID())) {
                    newMetadata.getMap().remove("templateID");
                }

                outputNodes.add(attachMetadataToGraph(graph, newMetadata));
            } else if (element instanceof Asset) {
                final Asset newAsset = (Asset)newElement;

                // The asset's path is replaced by the output's file path; get() throws if the
                // output has no file.
                newAsset.setPath(output.getFile().get().getPath());

                outputNodes.add(attachRemoteAssetToGraph(graph, newAsset));
            } else if (element instanceof Link) {
                // Links are added as the copied element; an output of any other type gets no node
                // and is left out of the storage node's parents.
                outputNodes.add(attachLocalAssetToGraph(graph, newElement));
            }
        }

        //TODO: pick a valid publishing node
        attachPublishingNodeToGraph(graph, outputNodes);

        return graph;
    }

    private GraphBuilder.Graph.Node attachMetadataToGraph(final GraphBuilder.Graph graph,
                                                          final Metadata metadata)
    {
        return graph.add("com.obmevan.metadata_plugin.MetadataPlugin")
                .linkParents(0)
                .configure(ImmutableMap.of("metadata", metadata));
    }

    private GraphBuilder.Graph.Node attachRemoteAssetToGraph(final GraphBuilder.Graph graph,
                                                             final Asset asset)
    {
        // Each asset gets its own downloader node, configured with the source URL as the base for
        // the download.
        return graph.add(_downloaderPluginId)
                .linkParents(0)
                .configure(ImmutableMap.of("baseSourceUrl", new Primitive(_sourceUnitURL), "asset", asset));
    }

    private GraphBuilder.Graph.Node attachLocalAssetToGraph(final GraphBuilder.Graph graph,
                                                            final Element element)
    {
        return graph.add("com.obmevan.external_asset_plugin.AssetPlugin")
                .linkParents(0)
                .configure(ImmutableMap.of("asset", element));
    }

    private GraphBuilder.Graph.Node attachPublishingNodeToGraph(final GraphBuilder.Graph graph,
                                                                final List<GraphBuilder.Graph.Node> parents)
    {
        // Collects every output node as a parent so storage comes after all of them; it takes no
        // configuration.
        return graph.add(STORAGE_PLUGIN_ID)
                .linkParents(parents)
                .configure(Collections.emptyMap());
    }

    private GraphBuilder.Graph.Node attachSourceMetadataNodeToGraph(final GraphBuilder.Graph graph) {
        // The metadata maps each source id to a map holding "video" and/or "audio" entries parsed
        // from that source's format elements.
        final Metadata metadata = new Metadata();

        metadata.setID("mediapackage:sources");
        metadata.setName("MediaPackage sources metadata");

        for (MediaPackage.Source source : _mediaPackage.getSources().values()) {
            final Map<String, Object> sourceData = Maps.newLinkedHashMap();

            if (source.getElementTypes().contains(VideoFrame.class)) {
                // get() is safe after the contains check; getOrRethrow throws if the format's
                // serialized content is not valid JSON.
                sourceData.put("video", _json.parse(
                        source.getElementOfType(VideoFrame.class).get().to("").getContent()).getOrRethrow());
            }

            if (source.getElementTypes().contains(AudioFormat.class)) {
                sourceData.put("audio", _json.parse(
                        source.getElementOfType(AudioFormat.class).get().to("").getContent()).getOrRethrow());
            }

            // A source with neither a video nor an audio format is still listed, with an empty
            // map.
            metadata.put(source.getSourceID(), sourceData);
        }

        return attachMetadataToGraph(graph, metadata);
    }


}
