/*
 * Feeds changes of a TVM wall to a client feed. The list-based base class gets the current walls
 * from getList, which wraps the possibly-null result of TvmLogic.findWall for the stored
 * identifier and session. getId and getIdFromAdto identify walls and their DTOs by identifier.
 * wallUpdated hands each notified wall to objChanged, and storeUpdatesInEvent packs the resulting
 * updates either as a single wall or as a list with removed ids.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.tvm.TvmPanelAllowedActions;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.tvm.TvmWallAllowedActions;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmWallAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicListSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;

import jakarta.servlet.http.HttpSession;

import java.util.List;

public class TvmWallSubscription extends FeedLogicListSubscription<String, TvmWall, TvmWallAdto>
    implements PssServerListener.TvmWallListener {

    private final TvmLogic tvmLogic;
    private final PssVisit visit;
    private final String identifier;
    private final HttpSession session;

    public TvmWallSubscription(FeedController feed,
        TvmLogic tvmLogic,
        PssVisit visit,
        HttpSession session,
        String identifier) {
        super(feed, false);
        this.tvmLogic = tvmLogic;
        this.visit = visit;
        this.session = session;
        this.identifier = identifier;
    }

    @Override
    protected List<TvmWall> getList() {
        return CollectionUtil.singletonListOrEmpty(tvmLogic.findWall(identifier, session));
    }

    @Override
    protected String getId(TvmWall w) {
        return w.getIdentifier();
    }

    @Override
    protected String getIdFromAdto(TvmWallAdto w) {
        return w.identifier;
    }

    @Override
    protected boolean matchesFilter(TvmWall w) {
        // A null identifier matches every wall; otherwise only a wall with an equal identifier
        // passes.
        return identifier == null || identifier.equals(w.getIdentifier());
    }

    @Override
    protected TvmWallAdto createAdto(TvmWall w) {
        TvmWallAllowedActions allowedActions = new TvmWallAllowedActions(w, visit);
        return new TvmWallAdto(w, allowedActions, p -> new TvmPanelAllowedActions(p, visit));
    }

    @Override
    protected FeedEventAdto storeUpdatesInEvent(List<TvmWallAdto> updatedWalls, List<String> removedIds) {
        // With an identifier set, only the first updated wall is sent and removedIds is left out
        // of the event.
        if (identifier != null) {
            // Simplify event by returning the non-list version.
            if (updatedWalls.size() > 0) {
                return new FeedEventAdto.TvmWall(updatedWalls.get(0));
            } else {
                // Nothing changed, so set to null to indicate the event is empty.
                return null;
            }
        }
        return new FeedEventAdto.TvmWalls(updatedWalls, removedIds);
    }

    @Override
    public void wallUpdated(TvmWall wall) {
        objChanged(wall);
    }
}
