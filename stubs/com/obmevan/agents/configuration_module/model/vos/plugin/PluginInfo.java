// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// an installed plug-in, and what the agent hands a loaded plug-in: its data store and logger.
package com.obmevan.agents.configuration_module.model.vos.plugin;

import com.obmevan.share.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.codehaus.jackson.map.ObjectMapper;

public class PluginInfo {

    private final String _id;
    private final Processor.TYPE _type;

    public PluginInfo(String id, Processor.TYPE type) {
        _id = id;
        _type = type;
    }

    public String getId() {
        return _id;
    }

    public Processor.TYPE getType() {
        return _type;
    }

    public static class Configuration {
        private final DataStore _dataStore;
        private final Logger _logger;

        public Configuration(DataStore dataStore, Logger logger) {
            _dataStore = dataStore;
            _logger = logger;
        }

        public DataStore getDataStore() {
            return _dataStore;
        }

        public Logger getLogger() {
            return _logger;
        }
    }

    /**
     * A plug-in's stored values, kept in a JSON file so that one run finds what an earlier run set.
     */
    public static class DataStore {
        private static final ObjectMapper MAPPER = new ObjectMapper();

        private final File _file;
        private final Map<String, Object> _values = new LinkedHashMap<>();

        public DataStore(File file) {
            _file = file;
            try {
                if (file.exists()) {
                    _values.putAll(MAPPER.readValue(file, LinkedHashMap.class));
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }

        public synchronized Optional<Object> get(String key) {
            return Optional.ofNullable(_values.get(key));
        }

        public synchronized void set(String key, Object value) {
            _values.put(key, value);
            try {
                _file.getParentFile().mkdirs();
                MAPPER.writeValue(_file, _values);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
    }
}
