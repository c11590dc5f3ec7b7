/*
 * Checks the folder that MediaPackagePullerSessionBuilder derives from the target media-package
 * id, using the parser test's package and a processing module that finds no plug-in for any id.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Strings;

import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MediaPackagePullerSessionBuilderTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private MediaPackagePullerSessionBuilder builder(String targetMediaPackageId) {
        return new MediaPackagePullerSessionBuilder()
                .withMediaPackage(new MediaPackageParser(new Element.Serializer.Default()).mediaPackageFromString(
                        new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, MediaPackageParserTest.mediaPackage("a", "v.mp4"))).get())
                .withTargetMediaPackageId(targetMediaPackageId)
                .withSourceUnitURL("127.0.0.1:1")
                .withDownloaderPluginId("downloader")
                .withMediaProcessingModule(new MediaProcessingModule(id -> Optional.empty()))
                .withOutputDirectory(_folder.getRoot());
    }

    @Test
    public void refusesIdsThatLeaveTheOutputDirectory() {
        // An id that climbs out with .. and an empty id, which would name the output directory
        // itself, are both refused.
        assertThrows(IllegalArgumentException.class, () -> builder("../x").buildGraph());
        assertThrows(IllegalArgumentException.class, () -> builder("").buildGraph());
    }

    @Test
    public void cutsALongIdTo200CharactersForTheFolder() {
        // A 250-character id is cut to its first 200 characters to name the graph's root folder.
        assertEquals(Strings.repeat("a", 200), builder(Strings.repeat("a", 250)).buildGraph().getRoot().getName());
    }
}
