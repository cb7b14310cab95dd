/*
 * Keeps media resources and annotations in memory per session, keyed by session number. Each
 * session tracks its media groups with expiry times. put creates the session and refreshes the
 * group, and touch extends existing groups. reap and deleteMgroup drop groups, then
 * cleanupResources reassigns or removes the resources and annotations left without a live group.
 * The sessions map lock is held only briefly for lookup, and each Session's monitor guards its own
 * maps. reap is the one place that takes the map lock and then a session lock, and no path takes
 * them in the reverse order.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.webserver.api.MediaSessionId;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class MediaResourceStore extends ReadableMediaResourceStore {

    private static class MgroupEntry {

        /**
         * Epoch milliseconds; the group is removed once the current time is strictly past this
         * value.
         */
        public long expiryTime;
    }

    private static class Session {

        public final MediaSessionId sessionId;
        public String origin;
        public HashMap<String, MgroupEntry> mgroups = new HashMap<>();
        public HashMap<String, MediaResourceDto> resources = new HashMap<>();
        public HashMap<Long, MediaAnnotationDto> annotations = new HashMap<>();

        public Session(MediaSessionId sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * Runs cleanup only when at least one group actually expired.
         */
        public synchronized void reap(long now) {
            boolean removed = false;

            Iterator<MgroupEntry> it = mgroups.values().iterator();
            while (it.hasNext()) {
                MgroupEntry mse = it.next();

                if (now > mse.expiryTime) {
                    removed = true;
                    it.remove();
                }
            }

            if (removed) {
                cleanupResources();
            }
        }

        /**
         * Callers hold the session lock. First the alternates are pruned to live groups; then, if
         * the primary group is gone, the last alternate is promoted or the resource is dropped.
         * Example: with mgroupid a, alternates [b, c], and a and c expired, the alternates become
         * [b], then mgroupid becomes b and the alternates become null.
         */
        void cleanupResources() {
            Iterator<MediaResourceDto> it = resources.values().iterator();
            while (it.hasNext()) {
                MediaResourceDto r = it.next();
                
                if (r.altMgroupIds != null) {
                    r.altMgroupIds.removeIf(mgroupid -> !mgroups.containsKey(mgroupid));
                    if (r.altMgroupIds.isEmpty()) {
                        r.altMgroupIds = null;
                    }
                }                

                if (!mgroups.containsKey(r.mgroupid)) {
                    if (r.altMgroupIds == null) {
                        it.remove();
                    } else {
                        r.mgroupid = r.altMgroupIds.remove(r.altMgroupIds.size() - 1);
                        if (r.altMgroupIds.isEmpty()) {
                            r.altMgroupIds = null;
                        }
                    }
                }
            }
            
            // Annotations have no alternates, so each one goes as soon as its single group is
            // gone.
            annotations.values().removeIf(a -> !mgroups.containsKey(a.mgroupid));
        }
    }
    public static final long EXPIRY_TIME_MS = 80_000;
    /**
     * Keyed by MediaSessionId.number and guarded by its own monitor.
     */
    private HashMap<Integer, Session> sessions = new HashMap<>();

    public MediaResourceStore() {
    }

    public void put(MediaSessionId sessionId, String mgroupid, String origin, List<MediaResourceDto> resources, List<MediaAnnotationDto> annotations, List<Long> deletedAnnotations) {
        // Touching first ensures the session exists and this group is live before any resource
        // refers to it.
        Session s = makeSessionAndTouchGroup(sessionId, mgroupid);
        synchronized (s) {
            if ((s.origin == null) && (origin != null)) {
                s.origin = origin;
            }

            if ((resources != null) && !resources.isEmpty()) {
                for (MediaResourceDto r : resources) {
                    List<String> names;
                    // A name containing the marker replaces every stored resource whose name
                    // starts with the text before it. Example: a resource named clip1 followed by
                    // the marker and g2 replaces clip1 stored under g1; the new one is kept under
                    // its full name. Other names replace only an exact match.
                    if (r.name.contains("mgroupid:")) {
                        int idx = r.name.indexOf("mgroupid:");
                        String name = r.name.substring(0, idx);
                        
                        // The matching names are collected into a list first, so that removing
                        // them later does not change the key set while it is being streamed.
                        names = s.resources.keySet().stream().filter(x -> x.startsWith(name)).toList();
                    } else {
                        names = s.resources.keySet().stream().filter(x -> StringUtil.areEqual(r.name, x)).toList();
                    }
                    
                    // The alternates of each replaced resource carry over, and its group is added
                    // as an alternate when it differs. The new resource therefore survives until
                    // every group that referred to it expires.
                    names.forEach(x -> {
                        MediaResourceDto oldr = s.resources.remove(x);
                        if (oldr != null) {
                            if (r.altMgroupIds == null) {
                                r.altMgroupIds = oldr.altMgroupIds;
                            } else if (oldr.altMgroupIds != null) {
                                r.altMgroupIds.addAll(oldr.altMgroupIds);
                            }
                            if (!StringUtil.areEqual(oldr.mgroupid, r.mgroupid)) {
                                if (r.altMgroupIds == null) {
                                    r.altMgroupIds = new ArrayList<>();
                                }
                                r.altMgroupIds.add(oldr.mgroupid);
                            }
                        }
                    });
                    
                    s.resources.put(r.name, r);
                }
            }

            if ((annotations != null) && !annotations.isEmpty()) {
                for (MediaAnnotationDto a : annotations) {
                    // Annotations with the same id overwrite the earlier ones.
                    s.annotations.put(a.id, a);
                }
            }

            if ((deletedAnnotations != null) && !deletedAnnotations.isEmpty()) {
                // Deletions run after the additions, so an id that is both added and deleted in
                // one call ends up absent.
                s.annotations.keySet().removeAll(deletedAnnotations);
            }
        }

    }

    public void deleteMgroup(MediaSessionId sessionId, String mgroupid) {
        Session s = getSession(sessionId.number);
        if (s != null) {
            synchronized (s) {
                // Cleanup runs only if the group was present.
                if (s.mgroups.remove(mgroupid) != null) {
                    s.cleanupResources();
                }
            }
        }

    }

    public void deleteSession(MediaSessionId sessionId) {
        boolean removed;
        synchronized (sessions) {
            removed = sessions.remove(sessionId.number) != null;
        }

        if (removed) {
            // Notifies listeners outside the map lock and only when a session was actually
            // removed.
            fireSessionRemoved(sessionId.number);
        }
    }

    /**
     * Returns null for an unknown session or for a named resource that is missing. A null name
     * yields info with a null resource, and a missing annotation yields a null annotation rather
     * than a null result. The group and annotation id lists are fresh copies taken under the
     * session lock.
     */
    public MediaInfoDto get(int sessionId, String resourceName, Long annotationId) {
        Session s = getSession(sessionId);
        if (s == null) {
            return null;
        }

        synchronized (s) {
            MediaResourceDto resource = null;
            if (resourceName != null) {
                resource = s.resources.get(resourceName);
                if (resource == null) {
                    return null;
                }
            }

            MediaAnnotationDto annotation = (annotationId != null) ? s.annotations.get(annotationId) : null;

            return new MediaInfoDto(s.sessionId.secret, resource, annotation, s.origin, new ArrayList(s.mgroups.keySet()), new ArrayList(s.annotations.keySet()));
        }
    }

    @Override
    public void getAsync(int sessionId, String resourceName, Long annotationId, Consumer<MediaInfoDto> consumer) {
        consumer.accept(get(sessionId, resourceName, annotationId));
    }

    /**
     * Only groups that already exist are extended, and all of them to one shared expiry. Unknown
     * ids are ignored, and no session is created.
     */
    public void touch(MediaSessionId sessionId, String[] mgroupIds) {
        Session s = getSession(sessionId.number);
        if (s != null) {
            synchronized (s) {
                long expiryTime = System.currentTimeMillis() + EXPIRY_TIME_MS;
                for (String mgroup : mgroupIds) {
                    MgroupEntry e = s.mgroups.get(mgroup);
                    if (e != null) {
                        e.expiryTime = expiryTime;
                    }
                }
            }
        }
    }

    public void reap() {
        long now = System.currentTimeMillis();

        synchronized (sessions) {
            sessions.values().forEach(s -> s.reap(now));
        }
    }

    private Session getSession(int sessionNumber) {
        Session s;
        synchronized (sessions) {
            s = sessions.get(sessionNumber);
        }

        return s;
    }

    private Session makeSessionAndTouchGroup(MediaSessionId sessionId, String mgroupid) {
        Session s;

        synchronized (sessions) {
            // The MediaSessionId from the first call is kept; a later id with the same number
            // never replaces it, even if its secret differs.
            s = sessions.computeIfAbsent(sessionId.number, k -> new Session(sessionId));
        }

        synchronized (s) {
            MgroupEntry e = s.mgroups.computeIfAbsent(mgroupid, k -> new MgroupEntry());
            e.expiryTime = System.currentTimeMillis() + EXPIRY_TIME_MS;
        }

        return s;
    }
}
