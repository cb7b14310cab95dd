/*
 * Issues access and refresh tokens tied to a PssVisit and keeps them in a Caffeine cache keyed by
 * access token. addVisit and refreshVisit store a new entry with two tokens from
 * StringUtil.generateSecureRandom(32). getVisit looks an entry up by access token, while
 * getCalipsaVisit and removeVisitIfExists scan every entry for one whose user has the same
 * username. Entries expire a fixed time after they are written, and reads do not extend them.
 */
package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaRefreshResponse;
import com.albenex.pss.manager.logic.calipsa.model.CalipsaVisit;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CalipsaTokenService {
    private final Logic logic;
    private final Cache<String, CalipsaVisit> visitMap;

    public CalipsaTokenService(Logic logic) {
        this.logic = logic;
        // Entries expire after the session timeout, but never sooner than 30 minutes
        this.visitMap = Caffeine.newBuilder()
            .expireAfterWrite(Math.max(30L, logic.settingsLogic().getSettings().getSessionTimeout()), TimeUnit.MINUTES)
            .build();
    }

    /**
     * Earlier entries for the same user are not removed, so several can coexist and
     * getCalipsaVisit returns whichever the scan meets first.
     */
    public CalipsaVisit addVisit(PssVisit visit) {
        String accessToken = generateToken();
        String refreshToken = generateToken();
        CalipsaVisit calipsaVisit = new CalipsaVisit(visit, accessToken, refreshToken);
        visitMap.put(calipsaVisit.accessToken(), calipsaVisit);
        return calipsaVisit;
    }

    public CalipsaVisit getVisit(String id) {
        return visitMap.getIfPresent(id);
    }

    /**
     * Linear scan over all cached entries; returns null when visit is null or no entry's user
     * matches.
     */
    public CalipsaVisit getCalipsaVisit(PssVisit visit) {
        if (visit == null) return null;
        return visitMap.asMap().entrySet()
            .stream()
            .map(Map.Entry::getValue)
            .filter(calipsaVisit -> currentVisitUserMatchesCalipsVisitUser(visit, calipsaVisit))
            .findFirst()
            .orElse(null);
    }

    /**
     * Both users must be non-null, so a missing user on either side never matches.
     */
    private boolean currentVisitUserMatchesCalipsVisitUser(PssVisit visit, CalipsaVisit calipsaVisit) {
        return calipsaVisit.currentVisit().getActualPssUser() != null
            && visit.getActualPssUser() != null
            && StringUtil.areEqual(calipsaVisit.currentVisit().getActualPssUser().getUsername(), visit.getActualPssUser().getUsername());
    }

    public void removeVisitIfExists(PssVisit visit) {
        CalipsaVisit calipsaVisit = getCalipsaVisit(visit);
        if (calipsaVisit != null) {
            visitMap.invalidate(calipsaVisit.accessToken());
        }
    }

    private String generateToken() {
        return StringUtil.generateSecureRandom(32);
    }

    /**
     * Stores a new entry with an expiration of now plus getSessionTimeoutMs; the previous tokens
     * stay cached until they expire.
     */
    public CalipsaRefreshResponse refreshVisit(PssVisit visit) {
        CalipsaVisit calipsaVisit = addVisit(visit);
        calipsaVisit.setExpirationTimestamp(DateUtil.getInstant().plusMillis(getSessionTimeoutMs()));
        return CalipsaRefreshResponse.grantRefresh(
            calipsaVisit.accessToken(),
            calipsaVisit.refreshToken(),
            calipsaVisit.expirationTimestamp());
    }

    /**
     * E.g. an idle timeout of 3600000 ms gives 1800000, while 600000 is returned unchanged.
     */
    public long getSessionTimeoutMs() {
        // capped at 30 minutes
        return Math.min(PssVisit.getIdleTimeout(logic).longValue(), 1800000L);
    }
}
