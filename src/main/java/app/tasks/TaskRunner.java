/*
 * Holds the executor, executor factory, loader, callback and handler given to its constructor, in
 * final fields.
 */
package app.tasks;

import androidx.emoji2.text.Loader;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import logging.LogTags;

import executors.ExecutorFactory;

import handlers.Handler;

import callbacks.Callback;

public final class TaskRunner implements Task {

    public TaskRunner(Executor executor, ExecutorFactory executorFactory, Loader loader, Callback callback, Handler handler) {
        this.executor = executor;
        this.executorFactory = executorFactory;
        this.loader = loader;
        this.callback = callback;
        this.handler = handler;
    }

    
    /**
     * One static logger serves every instance, and it is named after LogTags rather than this
     * class.
     */
    public static final Logger logger = Logger.getLogger(LogTags.class.getName());
    public final Callback callback;
    public final Executor executor;
    public final ExecutorFactory executorFactory;
    public final Handler handler;
    public final Loader loader;
}
