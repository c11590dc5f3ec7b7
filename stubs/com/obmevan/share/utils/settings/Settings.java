// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had: a
// plug-in's settings.
package com.obmevan.share.utils.settings;

import com.google.common.base.Optional;

public interface Settings {

    Optional<String> getString(String key);

    /**
     * Answers from the JVM's system properties, so -Dkey=value sets a setting for a run.
     */
    class Default implements Settings {
        @Override
        public Optional<String> getString(String key) {
            return Optional.fromNullable(System.getProperty(key));
        }
    }
}
