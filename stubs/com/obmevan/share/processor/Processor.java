// Stand-in for the agent's shared data library (com.obmevan.share), which cannot be had: the
// processing node's annotations, node types and node states.
package com.obmevan.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Processor {

    interface Factory {
        /**
         * Marks a method that the host offers as a service of the plug-in, found by its name.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Service {
            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.PARAMETER)
            @interface Parameter {
                String name();
            }
        }
    }

    enum TYPE { ROOT, PROCESSING, INTEGRATION }

    /**
     * A node's state: how far it has come, and its progress from 0 to 1.
     */
    final class STATE {
        /** In the order a node goes through them. */
        public enum TYPE { IDLE, RUNNING, FINISHED }

        private final TYPE _type;
        private final double _progress;

        public STATE(TYPE type, double progress) {
            _type = type;
            _progress = progress;
        }

        public boolean isAtLevel(TYPE type) {
            return _type.compareTo(type) >= 0;
        }

        public double getProgress() {
            return _progress;
        }

        @Override
        public String toString() {
            return _type + " " + _progress;
        }
    }
}
