// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// a queued task that works on one of the agent's media packages.
package com.obmevan.agents.configuration_module.model.vos.tasks;

import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.task_queue.vos.Task;

public abstract class MediaPackageTask<T> extends Task<T> {

    /** The agent files the task under the package; nothing here reads it back. */
    public MediaPackageTask(MediaPackage mediaPackage) {
    }
}
