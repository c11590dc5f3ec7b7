// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the interface a plug-in implements, and the annotations the host reads on it.
package com.obmevan.agents.configuration_module.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Plugin {

    /** Fields that the host sets before it loads the plug-in. */
    interface Inject {
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Info {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Facade {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Settings {
        }
    }

    interface On {
        /** Called once the fields are set. */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Load {
        }
    }
}
