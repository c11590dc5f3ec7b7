// Stand-in for the agent's task queue (com.obmevan.task_queue), which cannot be had: how far a
// task has come, from 0 to 1, and what it is doing.
package com.obmevan.task_queue.vos;

public class Progress {

    private final double _value;
    private final String _message;

    public Progress(double value, String message) {
        _value = value;
        _message = message;
    }

    @Override
    public String toString() {
        return _message + ": " + Math.round(_value * 100) + "%";
    }
}
