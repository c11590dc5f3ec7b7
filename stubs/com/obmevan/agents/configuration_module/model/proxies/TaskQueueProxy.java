// Stand-in for the capture agent that loads the plug-in, a host program that cannot be had:
// the agent's task queue, running each task on a thread of its own.
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.task_queue.vos.Task;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class TaskQueueProxy extends Proxy {

    public static final String NAME = TaskQueueProxy.class.getName();

    private final ExecutorService _executor = Executors.newCachedThreadPool();
    private final Map<Task<?>, ListenableFuture<?>> _futures = new ConcurrentHashMap<>();
    private final Set<Task<?>> _running = ConcurrentHashMap.newKeySet();

    public TaskQueueProxy() {
        super(NAME);
    }

    public <T> ListenableFuture<T> submitNetworkingTask(final Task<T> task) {
        final ListenableFutureTask<T> future = ListenableFutureTask.create(() -> {
            _running.add(task);
            try {
                return task.call();
            } finally {
                _running.remove(task);
            }
        });
        _futures.put(task, future);
        future.addListener(() -> _futures.remove(task), MoreExecutors.directExecutor());
        _executor.execute(future);
        return future;
    }

    /** The tasks that have started and not yet ended. */
    public List<Task> getRunningTasks() {
        return ImmutableList.copyOf(_running);
    }

    /** Cancels the task's future, interrupting the task if it runs. */
    public void cancel(Task task) {
        final ListenableFuture<?> future = _futures.get(task);
        if (future != null) {
            future.cancel(true);
        }
    }

    /** Takes no more tasks; those queued still run to their end. */
    public void shutdown() {
        _executor.shutdown();
    }
}
