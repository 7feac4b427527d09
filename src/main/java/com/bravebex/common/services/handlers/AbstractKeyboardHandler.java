/*
 * Base for per-language keyboard handlers that UserInputService builds once, initializes, asks for
 * candidate lists and dismisses on destroy; init and dismiss do nothing unless overridden.
 */
package com.bravebex.common.services.handlers;

import android.content.Context;

import com.bravebex.common.events.CandidatesRequestEvent;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class AbstractKeyboardHandler {

    private static final String TAG = AbstractKeyboardHandler.class.getSimpleName();

    protected Context context;
    protected EventBus eventBus = EventBus.getDefault();
    protected ExecutorService threadExecutor;

    public AbstractKeyboardHandler(Context context, EventBus eventBus, ExecutorService threadExecutor) {
        this.context = context;
        this.eventBus = eventBus;
        this.threadExecutor = threadExecutor;
    }

    public void init() {
    }

    public void dismiss() {
    }

    public abstract List<String> getCandidatesRequest(CandidatesRequestEvent event);

    /**
     * Quietly drops the task once the shared pool is shut down, which UserInputService does in
     * onDestroy, so work submitted after that is skipped.
     */
    protected void executeOnThread(final Runnable runnable) {
        if (threadExecutor == null || threadExecutor.isShutdown() || threadExecutor.isTerminated()) {
            return;
        }
        threadExecutor.execute(runnable);
    }
}
