// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the agent's media packages, by their folder.
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class MediaPackageProxy extends Proxy {

    public static final String NAME = MediaPackageProxy.class.getName();

    private final Map<File, MediaPackage> _mediaPackages = new ConcurrentHashMap<>();

    public MediaPackageProxy() {
        super(NAME);
    }

    public MediaPackage getMediaPackageByRoot(File root) {
        return _mediaPackages.computeIfAbsent(root, MediaPackage::new);
    }

    /** Keeps the given package as the one for its folder. */
    public void refresh(MediaPackage mediaPackage) {
        _mediaPackages.put(mediaPackage.getRoot().get(), mediaPackage);
    }
}
