// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// marks the plug-in methods that the host calls when an event of a given class happens.
package com.obmevan.agents.configuration_module.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Observer {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Observes {
        Class<?> event();
    }
}
