/*
 * Saves new incident video clips with a fresh edit time stamp, and loads a clip together with the
 * lazy associations of its device and video files.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.IncidentVideoClip_;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class IncidentVideoClipDao extends DAO<IncidentVideoClip> {
    public IncidentVideoClipDao() {
        super(IncidentVideoClip.class);
    }

    @Override
    public void save(IncidentVideoClip entity) {
        // Meant only for new clips: the entity must be non-null and transient, which is checked
        // when assertions are enabled.
        assert (entity != null);
        assert (entity.isTransient());
        entity.setEditTimeStamp(new Date());
        super.save(entity);
    }

    public IncidentVideoClip get(long id) {
        JpaCriteriaQuery<IncidentVideoClip> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(IncidentVideoClip_.id), id));
        });
        IncidentVideoClip clip = findUniqueByCriteria(query);
        if (clip == null) {
            return null;
        }
        // Forces loading of the clip's device and, for each video file, its device and operator
        // while the session is open. Later access outside the session then needs no lazy loading.
        Hibernate.initialize(clip.getDevice());
        for (VideoFile vf : clip.getVideoFiles()) {
            Hibernate.initialize(vf.getDevice());
            Hibernate.initialize(vf.getOperator());
        }
        return clip;
    }
}
