/*
 * Keyboard handler that offers no English candidates; the rest of its behaviour comes from
 * AbstractKeyboardHandler.
 */
package com.bravebex.common.services.handlers;

import android.content.Context;

import com.bravebex.common.events.CandidatesRequestEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class EnglishKeyboardHandler extends AbstractKeyboardHandler {
    public EnglishKeyboardHandler(Context context, EventBus eventBus, ExecutorService threadExecutor) {
        super(context, eventBus, threadExecutor);
    }


    @Override
    public List<String> getCandidatesRequest(CandidatesRequestEvent event) {
        return new ArrayList<String>();
    }
}
