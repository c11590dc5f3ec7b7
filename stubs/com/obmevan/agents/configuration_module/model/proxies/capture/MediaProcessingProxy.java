// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the installed plug-ins and the media-processing module that runs their nodes.
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class MediaProcessingProxy extends Proxy {

    public static final String NAME = MediaProcessingProxy.class.getName();

    private final Map<String, PluginInfo> _plugins = new LinkedHashMap<>();
    private final MediaProcessingModule _captureModule = new MediaProcessingModule(this::getPluginInfo);

    public MediaProcessingProxy(Iterable<PluginInfo> installedPlugins) {
        super(NAME);
        installedPlugins.forEach(plugin -> _plugins.put(plugin.getId(), plugin));
    }

    public Optional<PluginInfo> getPluginInfo(String id) {
        return Optional.ofNullable(_plugins.get(id));
    }

    public MediaProcessingModule getCaptureModule() {
        return _captureModule;
    }
}
