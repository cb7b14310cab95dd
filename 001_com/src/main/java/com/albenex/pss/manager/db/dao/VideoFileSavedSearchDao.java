/*
 * Reads saved video-file searches through criteria queries built by the DAO base class, with
 * positionInList as the ordering key. get fetches one row by id. The list methods return rows in
 * ascending position. The two category methods take MIN and MAX of positionInList to find a
 * category's bounds.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.VideoFileSavedSearch;
import com.albenex.pss.manager.model.VideoFileSavedSearch_;
import com.albenex.pss.util.Log;

import java.util.List;

public class VideoFileSavedSearchDao extends DAO<VideoFileSavedSearch> {

    public static final Log LOG = Log.makeLog();

    public VideoFileSavedSearchDao() {
        super(VideoFileSavedSearch.class);
    }

    public VideoFileSavedSearch get(long id) {
        return findUniqueByCriteria(buildCriteriaQuery((cb, q, s, p) ->
                p.add(cb.equal(s.get(VideoFileSavedSearch_.id), id)))
        );
    }

    public List<VideoFileSavedSearch> getAll() {
        return findByCriteria(buildCriteriaQuery((cb, q, s, p) ->
                q.orderBy(cb.asc(s.get(VideoFileSavedSearch_.positionInList)))
        ));
    }

    public List<VideoFileSavedSearch> getAllFromCategory(String category) {
        return findByCriteria(buildCriteriaQuery((cb, q, s, p) -> {
            p.add(cb.equal(s.get(VideoFileSavedSearch_.category), category));
            q.orderBy(cb.asc(s.get(VideoFileSavedSearch_.positionInList)));
        }));
    }

    /**
     * MIN over no rows yields NULL, which maps to 0 here. For example, positions 3, 4 and 7 give
     * 3, and an empty category gives 0.
     */
    public int startOfCategory(String category) {
        Integer startPos = findUniqueResult(buildCriteriaQuery((cb, q, s, p) -> {
            q.select(cb.min(s.get(VideoFileSavedSearch_.positionInList)));
            p.add(cb.equal(s.get(VideoFileSavedSearch_.category), category));
        }, Integer.class));
        return startPos != null ? startPos : 0;
    }

    /**
     * An empty category gives -1, so end + 1 is 0 for it. For example, positions 3, 4 and 7 give
     * 7.
     */
    public int endOfCategory(String category) {
        Integer lastPos = findUniqueResult(buildCriteriaQuery((cb, q, s, p) -> {
            q.select(cb.max(s.get(VideoFileSavedSearch_.positionInList)));
            p.add(cb.equal(s.get(VideoFileSavedSearch_.category), category));
        }, Integer.class));
        return lastPos != null ? lastPos : -1;
    }

}
