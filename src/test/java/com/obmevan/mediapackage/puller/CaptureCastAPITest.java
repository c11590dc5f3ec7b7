/*
 * Checks how CaptureCastAPI turns calls into HTTP requests and answers into navigable results,
 * against a CaptureUnitStandIn whose answers these assertions expect to echo the request's method,
 * path, query and parameters. Each test starts a fresh unit and points a client at the port that
 * getPort() reports, then stops the unit afterwards.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.unit.CaptureUnitStandIn;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class CaptureCastAPITest {

    private CaptureUnitStandIn _unit;
    private CaptureCastAPI _api;

    @Before
    public void startUnit() throws Exception {
        _unit = new CaptureUnitStandIn(0, new File("stubs/unit"));
        // The base URL has no scheme and ends with a slash, yet the path asserted below starts
        // with a single slash, so that trailing slash must be dropped before endpoint paths are
        // appended.
        _api = new CaptureCastAPI("127.0.0.1:" + _unit.getPort() + "/");
    }

    @After
    public void stopUnit() {
        _unit.stop();
    }

    @Test
    public void addsTheSchemeAndDropsTheTrailingSlash() {
        assertEquals("/api/1/status/unit", _api.status.getUnitInfo().get("path").toString());
    }

    @Test
    public void sendsGetParametersInTheQueryAndPostParametersInTheBody() {
        final CaptureCastAPI.APIResult get = _api.scheduler.getEvents("Ada Lovelace", "week", 1, 2);
        assertEquals("GET", get.get("method").toString());
        // Expects form encoding in argument order: the space in the speaker becomes '+', and every
        // pair ends with '&', including the last one.
        assertEquals("speaker=Ada+Lovelace&range=week&rangeStart=1&rangeEnd=2&", get.get("query").toString());

        final CaptureCastAPI.APIResult post = _api.speakers.updateSpeaker(7, "Ada", "ada@example.org", null, "", "feed");
        assertEquals("POST /api/1/speakers/7", post.get("method") + " " + post.get("path"));
        // A POST sends nothing in the query; its parameters travel in the body instead.
        assertNull(post.get("query").get());
        // The null bio arrives as the text null, while the empty credentials stay empty.
        assertEquals(Map.of("name", "Ada", "email", "ada@example.org", "bio", "null", "credentials", "", "rss", "feed"),
                post.get("parameters").get());

        final CaptureCastAPI.APIResult delete = _api.capture.deleteSavedConfiguration("archive", 1765497600000L);
        // The long argument appears in the path as its decimal digits, after the configuration
        // name.
        assertEquals("DELETE /api/1/publishing/configurations/archive/1765497600000", delete.get("method") + " " + delete.get("path"));
    }

    @Test
    public void theAnswerIsReadAsUTF8() {
        // The accented letters must come back unchanged, and a wrong decoding of the answer would
        // garble them; parameters->name reaches into a nested object.
        assertEquals("Zoë Çelik", _api.speakers.updateSpeaker(7, "Zoë Çelik", "", "", "", "").get("parameters->name").toString());
    }

    @Test
    public void anErrorStatusIsAnAPIException() {
        // Expects the CaptureUnitStandIn to refuse the unknown id with an error status, which must
        // surface as an APIException rather than as a result.
        assertThrows(CaptureCastAPI.APIException.class, () -> _api.capture.getMediaPackage("missing"));
    }

    @Test
    public void resultsNavigatePathsAndGiveTheDefaultForWhatIsMissing() {
        final CaptureCastAPI.APIResult result = _api.capture.getMediaPackages(0, 2);

        // Paths take an index in brackets, as here, or as a plain number after '->', as two lines
        // below; '::' is accepted as a separator as well.
        assertEquals("lecture-02", result.get("packages[1]->id").toString());
        assertEquals(1280, result.get("packages[0]::sources->camera->videoFrame->width").toInt());
        assertEquals(1765497600000L, result.get("packages->0->creationDate").toLong());
        assertEquals(30.0, result.get("packages[0]->sources->camera->videoFrame->frameRate").toDouble(), 0);
        // Index 2 is past the end of the two packages on this page, so the given default comes
        // back.
        assertEquals("none", result.get("packages[2]", "none").get());
        assertEquals("none", result.get("packages[0]->nothing", "none").get());
        // Without a default, a missing key gives a result that holds null.
        assertNull(result.get("nothing").get());
        assertEquals(List.of("packages", "page", "pages", "total"), result.keys());
        // keys() lists an object's names and an array's indices.
        assertEquals(List.of(0, 1), result.get("packages").keys());
        assertEquals("lecture-01", result.get("packages").values().get(0).get("id").toString());
    }

    @Test
    public void theSerializerAndTimeoutApplyToLaterCalls() {
        _api.setSerializer(new CaptureCastAPI.Serializer() {
            @Override
            public String serialize(Object object) {
                return String.valueOf(object);
            }

            @Override
            public Object deserialize(String data) {
                return Map.of("raw", data);
            }
        });
        // The answer text now goes through the replacement deserializer unparsed, so the raw JSON
        // of the echoed request is what comes back under raw.
        assertTrue(_api.users.getUsers().get("raw").toString().startsWith("{\"method\":\"GET\",\"path\":\"/api/1/users\""));

        // A negative timeout must make the next call fail, and the failure must be reported as an
        // APIException.
        _api.setTimeout(-1);
        assertThrows(CaptureCastAPI.APIException.class, () -> _api.users.getUsers());
    }
}
