/*
 * Lists the built-in gestures for the V200 layout. Each call to get builds new gesture objects and
 * returns them in an unmodifiable list. A click on either top button shows the backlight, while
 * holding both top buttons dumps logs, so the action type is what separates these gestures on the
 * same buttons. Clicks on the second and third side buttons change the volume.
 */
package com.albenex.pss.manager.model.gestures;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureInput;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.gestures.PssxGestureAdto;

import java.util.List;

public class V200PredefinedGestures implements PredefinedGestures {
    @Override
    public List<PssxGestureAdto> get() {
        //show backlight
        PssxGestureAdto showBacklightShort1Gesture = new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.TOP1), GestureIntent.SHOW_BACKLIGHT);
        PssxGestureAdto showBacklightShort2Gesture = new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.TOP2), GestureIntent.SHOW_BACKLIGHT);
        //dump logs
        PssxGestureAdto dumpLogsGesture = new PssxGestureAdto(GestureAction.HOLD, List.of(GestureInput.TOP1, GestureInput.TOP2), GestureIntent.DUMP_LOGS);
        //volume control
        PssxGestureAdto volumeUp = new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.SIDE2), GestureIntent.VOLUME_UP);
        PssxGestureAdto volumeDown = new PssxGestureAdto(GestureAction.CLICK, List.of(GestureInput.SIDE3), GestureIntent.VOLUME_DOWN);

        // List.of returns an unmodifiable list, so callers that add or remove gestures get
        // UnsupportedOperationException.
        return List.of(
                showBacklightShort1Gesture,
                showBacklightShort2Gesture,
                dumpLogsGesture,
                volumeUp,
                volumeDown
        );
    }
}
