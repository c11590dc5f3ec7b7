// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// where the agent files things by date.
package com.obmevan.agents.configuration_module.model.utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PathUtilities {

    private PathUtilities() {
    }

    /** A relative path such as 2026/12/12. */
    public static String createPathForDate(Date date) {
        return new SimpleDateFormat("yyyy'" + File.separator + "'MM'" + File.separator + "'dd").format(date);
    }
}
