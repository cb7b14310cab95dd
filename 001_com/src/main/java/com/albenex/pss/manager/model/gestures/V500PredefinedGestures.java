/*
 * Lists the built-in gestures for the V500 layout: holding both top buttons dumps logs, and
 * clicking the second top button shows the backlight. Unlike V200, the gesture objects are static
 * fields, so every call and every instance shares the same two objects. There is no volume gesture
 * and no first-button backlight gesture.
 */
package com.albenex.pss.manager.model.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAdto;

import java.util.Arrays;
import java.util.List;

public class V500PredefinedGestures implements PredefinedGestures {

    // holding both top buttons dumps the logs
    static final PssxGestureAdto dumpLogsGesture = new PssxGestureAdto(
            GestureAction.HOLD,
            Arrays.asList(GestureInput.TOP1, GestureInput.TOP2),
            GestureIntent.DUMP_LOGS
    );

    // a click on the second top button shows the backlight
    static final PssxGestureAdto showBacklightGesture = new PssxGestureAdto(
            GestureAction.CLICK,
            List.of(GestureInput.TOP2),
            GestureIntent.SHOW_BACKLIGHT
    );

    @Override
    public List<PssxGestureAdto> get() {
        // Each call returns a new unmodifiable list that holds the same two shared instances.
        return List.of(
                dumpLogsGesture,
                showBacklightGesture
        );
    }
}
