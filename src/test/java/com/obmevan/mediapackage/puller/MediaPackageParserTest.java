/*
 * Checks how MediaPackageParser reads JSON into MediaPackage objects: which top-level shapes it
 * accepts, how output files are resolved against the package root, and how source references are
 * checked. The mediaPackage helper is also used by MediaPackagePullerSessionBuilderTest.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MediaPackageParserTest {

    private final MediaPackageParser _parser = new MediaPackageParser(new Element.Serializer.Default());

    /** A package with one source, "camera", and one output, "video", whose file is given. */
    static String mediaPackage(String id, String file) {
        // The output names a screen source that the package does not define, and root is
        // /unit/<id>, the folder that output files are checked against.
        return "{\"id\": \"" + id + "\", \"title\": \"Title " + id + "\", \"creationDate\": 0, \"root\": \"/unit/" + id + "\","
                + " \"sources\": {\"camera\": {\"sourceID\": \"camera\", \"videoFrame\": {\"type\": \"videoFrame\", \"width\": 640}}},"
                + " \"outputs\": {\"video\": {\"entry\": \"video\", \"element\": {\"type\": \"mediaAsset\", \"path\": \"/v.mp4\"},"
                + " \"sources\": [\"camera\", \"screen\"], \"file\": \"" + file + "\"}},"
                + " \"publishing\": {\"archive\": {\"consumes\": [\"video\", \"audio\"], \"outputs\": {}}}}";
    }

    private List<MediaPackage> parse(String json) {
        // Wraps the text as JSON so that the parser's list entry point can be called on it.
        return _parser.mediaPackageListFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, json));
    }

    private static List<String> ids(List<MediaPackage> mediaPackages) {
        return mediaPackages.stream().map(MediaPackage::getID).collect(Collectors.toList());
    }

    @Test
    public void readsABareListAndAnObjectWithPackages() {
        assertEquals(List.of("a"), ids(parse("[" + mediaPackage("a", "v.mp4") + "]")));
        // Keys beside packages, such as page, are ignored.
        assertEquals(List.of("a", "b"), ids(parse("{\"packages\": [" + mediaPackage("a", "v.mp4") + ", "
                + mediaPackage("b", "v.mp4") + "], \"page\": 0}")));
    }

    @Test
    public void refusesOtherJsonValuesAndGivesNothingForUnreadableText() {
        // Valid JSON that is neither an array nor an object is refused with an exception, yet text
        // that is not JSON at all yields an empty list, so a caller sees the two cases
        // differently.
        assertThrows(IllegalArgumentException.class, () -> parse("42"));
        assertThrows(IllegalArgumentException.class, () -> parse("\"packages\""));
        assertTrue(parse("{not json").isEmpty());
    }

    @Test
    public void keepsOutputFilesInsideThePackageRoot() {
        // video/../v.mp4 resolves to /unit/a/v.mp4, which is still inside the root, so it is
        // accepted, and the file is kept in its unnormalized form.
        final MediaPackage.Output video = parse("[" + mediaPackage("a", "video/../v.mp4") + "]").get(0).getOutputs().get("video");
        assertEquals(new File("/unit/a", "video/../v.mp4"), video.getFile().get());

        // ../x resolves to /unit/x, as does video/../../x, and both lie outside /unit/a; an
        // absolute path is refused as well.
        assertThrows(IllegalArgumentException.class, () -> parse("[" + mediaPackage("a", "../x") + "]"));
        assertThrows(IllegalArgumentException.class, () -> parse("[" + mediaPackage("a", "video/../../x") + "]"));
        assertThrows(IllegalArgumentException.class, () -> parse("[" + mediaPackage("a", "/etc/passwd") + "]"));
    }

    @Test
    public void dropsSourceIdsThatMatchNothing() {
        final MediaPackage mediaPackage = parse("[" + mediaPackage("a", "v.mp4") + "]").get(0);

        // screen matches no source and is gone from the output's list, while camera stays.
        assertTrue(mediaPackage.getOutputs().get("video").toString().endsWith("sources=[camera])"));
        assertEquals("camera", mediaPackage.getSources().get("camera").getSourceID());
    }
}
