// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// where capture sessions go, and whether the disk there runs low.
package com.obmevan.agents.configuration_module.model.proxies;

import java.io.File;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class EnvironmentProxy extends Proxy {

    public static final String NAME = EnvironmentProxy.class.getName();

    private final File _captureSessionPath;
    private final DiskSpaceWatcher _diskSpaceWatcher;

    public EnvironmentProxy(File captureSessionPath) {
        super(NAME);
        _captureSessionPath = captureSessionPath;
        _diskSpaceWatcher = new DiskSpaceWatcher(captureSessionPath);
    }

    public File getCaptureSessionPath() {
        return _captureSessionPath;
    }

    public DiskSpaceWatcher getDiskSpaceWatcher() {
        return _diskSpaceWatcher;
    }

    public static class DiskSpaceWatcher {
        private final File _path;
        private volatile long _threshold;

        DiskSpaceWatcher(File path) {
            _path = path;
        }

        /** The free bytes below which the space counts as low; 0 until set. */
        public void setThreshold(long bytes) {
            _threshold = bytes;
        }

        public boolean isDiskSpaceLow() {
            return _path.getUsableSpace() < _threshold;
        }
    }
}
