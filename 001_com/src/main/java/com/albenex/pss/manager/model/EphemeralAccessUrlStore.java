/*
 * Keeps short-lived access URLs in memory, indexed by path, with optional auth tokens keyed by the
 * URL object. Every public method synchronises on the store, so the two maps change together.
 * Expired entries are dropped when a lookup finds them, before expiry is refreshed, and on the add
 * that follows each 1000 adds. Device, type and user act as filters, where null means any value.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EphemeralAccessUrlStore
{
    /**
     * The counter reaches 1000 after the thousandth add, so the check in add purges before the
     * 1001st add.
     */
    private static final int MAX_ADDS_BEFORE_PURGE = 1000; //Purge the expired URLs after this number of adds

    private Map<String,TemporaryAccessUrl> urlMap = new HashMap<>();
    private Map<TemporaryAccessUrl,String> authTokenMap = new HashMap<>();

    private int addsSincePurge = 0;

    public synchronized TemporaryAccessUrl createUrl(
            AccessUrlType accessUrlType,
            Device device,
            AuditUser auditUser,
            long timeout )
    {
        // Because null arguments are wildcards in matches, a null device clears every URL of this
        // type for the user, not only those without a device.
        clearUrls( device, accessUrlType, auditUser );
        TemporaryAccessUrl url = new TemporaryAccessUrl();
        url.setLiveViewDevice( device ); // device may be null
        url.setRecipientUser( auditUser ); // auditUser may be null
        // timeout is in milliseconds; for example, 60000 gives an expiry one minute from now.
        url.setNewValues( accessUrlType, null, new Date( System.currentTimeMillis() + timeout ), null, null, null );
        url.createPath();
        return add( url );
    }

    public synchronized TemporaryAccessUrl getForPath( String urlPath )
    {
        TemporaryAccessUrl url = urlMap.get( urlPath );
        if( ( url != null ) && url.isExpired() )
        {
            // Removes the expired URL and its token from both maps.
            clearUrl( url );
        }
        return url;
    }

    public synchronized TemporaryAccessUrl getForController(
            DeviceController controller,
            AccessUrlType type,
            AuditUser auditUser )
    {
        // HashMap iteration order is unspecified, so with several matches any one may be returned;
        // if the controller's device is null, any device matches.
        TemporaryAccessUrl url = urlMap.values().stream()
                .filter( x -> matches( x, controller.getDevice(), type, auditUser ) )
                .findFirst()
                .orElse( null );
        if( ( url != null ) && url.isExpired() )
        {
            clearUrl( url );
            url = null;
        }

        return url;
    }

    public synchronized String createAuthToken( TemporaryAccessUrl accessUrl )
    {
        String authToken = StringUtil.generateSecureRandom( 12 );
        // Replaces any earlier token for the same URL, so getAuthToken returns only the latest
        // one.
        authTokenMap.put( accessUrl, authToken );
        return authToken;
    }

    public synchronized String getAuthToken( TemporaryAccessUrl accessUrl )
    {
        return authTokenMap.get( accessUrl );
    }

    public synchronized void clearUrls(
            Device device,
            AccessUrlType type,
            AuditUser recipientUser )
    {
        urlMap.entrySet().removeIf( e -> matches( e.getValue(), device, type, recipientUser ) );
        authTokenMap.entrySet().removeIf( e -> matches( e.getKey(), device, type, recipientUser ) );
    }

    public synchronized void clearUrl( TemporaryAccessUrl url )
    {
        if( url != null )
        {
            urlMap.remove( url.getUrlPath() );
            authTokenMap.remove( url );
        }
    }

    public synchronized void checkAndRefreshLinks(
            Device device,
            AccessUrlType type,
            AuditUser recipientUser,
            long timeout )
    {
        // Purging first keeps already expired links from being revived by the new expiry date, and
        // it also resets the add counter.
        purgeUrls();

        Date newExpiryDate = new Date( System.currentTimeMillis() + timeout );
        urlMap.values().stream()
                .filter( x -> matches( x, device, type, recipientUser ) )
                .forEach( x -> x.setExpiryDate( newExpiryDate ) );
    }

    private synchronized TemporaryAccessUrl add( TemporaryAccessUrl url )
    {
        if( addsSincePurge >= MAX_ADDS_BEFORE_PURGE )
        {
            purgeUrls();
        }

        urlMap.put( url.getUrlPath(), url );
        addsSincePurge++;

        return url;
    }

    private synchronized void purgeUrls()
    {
        // Tokens whose URL has expired are removed along with it.
        urlMap.entrySet().removeIf( e -> e.getValue().isExpired() );
        authTokenMap.keySet().removeIf( TemporaryAccessUrl::isExpired );
        addsSincePurge = 0;
    }

    private boolean matches(
            TemporaryAccessUrl url,
            Device device,
            AccessUrlType type,
            AuditUser recipientUser )
    {
        if( device != null && !device.equals( url.getLiveViewDevice() ) )
        {
            return false;
        }

        if( type != null && !type.equals( url.getType() ) )
        {
            return false;
        }

        if( recipientUser != null && !recipientUser.equals( url.getRecipientUser() ) )
        {
            return false;
        }

        return true;
    }
}
