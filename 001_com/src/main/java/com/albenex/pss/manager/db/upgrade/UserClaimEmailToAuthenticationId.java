/*
 * Switches OAuth2 realms that map the user claim from EMAIL to AUTHENTICATION_ID, and copies
 * emails into pss_user.authentication_id. The pre step queues a query that parses
 * settings.realms_settings JSON into the existingRealmsSettings field. The post step reads that
 * field, rewrites the JSON and updates users only if some realm needed the change. The field
 * carries state between the two steps, so the post step depends on the pre step's query having
 * filled it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UserClaimEmailToAuthenticationId
    extends AbstractUpgrader
{
    /**
     * Stays null if the query found no settings row, in which case the post step changes nothing.
     */
    private RealmsSettings existingRealmsSettings;

    @Override
    public void doPreUpgradeOperations( Sql sql )
        throws SQLException
    {
        sql.addQuery( "select realms_settings from settings", rs -> {
            // Only the first row's realms_settings value is parsed; any further rows are ignored.
            if ( rs.next() )
            {
                existingRealmsSettings = MetadataGsonBuilder.createSimpleGson().fromJson( rs.getString( 1 ),
                                                                                          RealmsSettings.class );
            }
        } );
        super.doPreUpgradeOperations( sql );
    }

    @Override
    public void doPostUpgradeOperations( Sql sql )
        throws SQLException
    {
        if ( existingRealmsSettings != null )
        {
            // Guard: if no realm is OAuth2 with EMAIL mapping, no JSON is written and no user row
            // is updated.
            boolean updateUserAuthenticationId = existingRealmsSettings.realmsSettings.stream()
                .anyMatch( rs -> rs.authType == RealmSettings.RealmAuthType.OAUTH2
                                && rs.oAuth2Settings.userClaimMapping == OAuth2Settings.UserClaimMapping.EMAIL );
            if ( updateUserAuthenticationId )
            {
                existingRealmsSettings.realmsSettings.forEach( rs -> {
                    if ( rs.authType == RealmSettings.RealmAuthType.OAUTH2
                         && rs.oAuth2Settings.userClaimMapping == OAuth2Settings.UserClaimMapping.EMAIL )
                    {
                        rs.oAuth2Settings.userClaimMapping = OAuth2Settings.UserClaimMapping.AUTHENTICATION_ID;
                    }
                } );
                // This update has no where clause, so every settings row receives the rewritten
                // JSON.
                PreparedStatement stmt = sql.addPreparedExecute( "update settings set realms_settings = ?" );
                stmt.setString( 1, MetadataGsonBuilder.createSimpleGson().toJson( existingRealmsSettings ) );
                // The correlated subquery counts users whose lowercased email equals this user's.
                // The email is copied only when that count is exactly one, so two users whose
                // emails differ only in letter case both keep their authentication_id.
                sql.addExecute( "update pss_user u set authentication_id = email "
                                + "where u.email is not NULL and "
                                + "( select count(*) from pss_user su where LOWER(su.email) = LOWER(u.email) group by LOWER(su.email) ) = 1" );
            }
        }
        super.doPostUpgradeOperations( sql );
    }
}
