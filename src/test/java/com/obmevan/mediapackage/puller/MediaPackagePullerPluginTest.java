/*
 * Exercises the plug-in's fetch services through an ExampleHost whose data folder is a temporary
 * folder, against a CaptureUnitStandIn. Recently used URLs are kept in that folder, so a second
 * host on the same folder sees what the first one stored.
 */
package com.obmevan.mediapackage.puller;

import com.obmevan.agents.ExampleHost;
import com.obmevan.mediapackage.puller.vos.MediaPackageCollection;
import com.obmevan.unit.CaptureUnitStandIn;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MediaPackagePullerPluginTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private CaptureUnitStandIn _unit;
    private String _url;

    @Before
    public void startUnit() throws Exception {
        _unit = new CaptureUnitStandIn(0, new File("stubs/unit"));
        _url = "127.0.0.1:" + _unit.getPort();
    }

    @After
    public void stopUnit() {
        _unit.stop();
    }

    private ExampleHost host() throws Exception {
        // Host output is discarded, and the tests look only at return values.
        return new ExampleHost(_folder.getRoot(), new PrintStream(new java.io.ByteArrayOutputStream()));
    }

    @Test
    public void loadRestoresTheRecentURLsOfAnEarlierRun() throws Exception {
        final ExampleHost earlier = host();
        earlier.plugin.fetchMediaPackagesFromUnit(_url);
        earlier.plugin.fetchMediaPackagesFromUnit("http://" + _url + "/");

        // The fresh host's load restores the list, most recent first, with each URL kept exactly
        // as it was typed rather than normalized.
        assertEquals("[http://" + _url + "/, " + _url + "]", host().execute("getRecentlyUsedURLs"));
    }

    @Test
    public void fetchGivesThePageAndPutsItsURLFirst() throws Exception {
        final ExampleHost host = host();
        // A fetch with only a page, and then one with a scheme but no trailing slash; the second
        // is stored as an entry of its own.
        host.plugin.fetchMediaPackagesFromUnit(_url, 0);
        host.plugin.fetchMediaPackagesFromUnit("http://" + _url);

        // Page 1 with two packages per page over the unit's three packages: pages is 2, total is
        // 3, and this page holds only the third package.
        final MediaPackageCollection page = host.plugin.fetchMediaPackagesFromUnit(_url, 1, 2);

        assertEquals(List.of("seminar-03"), page.getMediaPackages().stream().map(p -> p.getID()).collect(Collectors.toList()));
        assertEquals(List.of(1, 2, 3), List.of(page.getPage(), page.getPages(), page.getTotal()));
        // Fetching _url again moved it back to the front instead of adding a duplicate.
        assertEquals(List.of(_url, "http://" + _url), host.plugin.getRecentlyUsedURLs());
    }

    @Test
    public void aFailedFetchLeavesTheRecentURLsAlone() throws Exception {
        final ExampleHost host = host();
        host.plugin.fetchMediaPackagesFromUnit(_url);
        final int closedPort;
        // Binds a free port and closes it at once, so a fetch from it is expected to find nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        assertThrows(CaptureCastAPI.APIException.class, () -> host.plugin.fetchMediaPackagesFromUnit("127.0.0.1:" + closedPort));
        // The failed URL is not recorded.
        assertEquals(List.of(_url), host.plugin.getRecentlyUsedURLs());
    }
}
