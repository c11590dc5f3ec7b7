// Stand-in for the agent's task queue (com.obmevan.task_queue), which cannot be had: a unit of
// work that the queue runs, with a title and the progress it reports.
package com.obmevan.task_queue.vos;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

public abstract class Task<T> implements Callable<T> {

    private static final Logger LOGGER = Logger.getLogger(Task.class.getName());

    private String _title;
    private Progress _progress;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    protected void updateProgress(Progress progress) {
        _progress = progress;
        LOGGER.info(_title + ": " + _progress);
    }
}
