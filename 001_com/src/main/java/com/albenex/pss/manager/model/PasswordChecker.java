package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;

/**
 * Keeps a user's new password hash in memory for a limited time after a password
 * change that has not been saved to the database, so that the new password can be
 * used to log in straight away.
 */
public class PasswordChecker
{
    /**
     * The new hash is held for one hour, 3600 * 1000 = 3,600,000 ms.
     */
    private static final Log LOG = Log.makeLog();

    private static final long TEMP_PASSWORD_VALID_MS = 3600 * 1000;
    private static class Entry
    {
        String oldPasswordHash;
        /** the new password hash */
        String passwordHash;
        long validUntil;
        /**
         * Takes the hash from the user right away, so the user must already hold the new hash.
         */
        public Entry(PssUserOrGroup user, String oldPasswordHash)
        {
            this.oldPasswordHash = oldPasswordHash;
            this.passwordHash = user.getPasswordHash();
            validUntil = System.currentTimeMillis() + TEMP_PASSWORD_VALID_MS;
        }

        public boolean isValid()
        {
            return System.currentTimeMillis() < validUntil;
        }
    }
    private HashMap<Long, Entry> cache = new HashMap<>();

    public synchronized boolean isPasswordCorrect(PssUserOrGroup user, Credentials cred)
    {
        assert cred != null;

        cred.ensurePasswordSet();

        // Transient users have no id and are never cached, so they always use their own stored
        // hash.
        Entry e = user.isTransient() ? null : cache.get(user.getId());
        String userHash;
        // An expired entry is ignored but stays in the cache until replaced or removed.
        if (e != null && e.isValid())
        {
            userHash = e.passwordHash;
        }
        else
        {
            userHash = user.getPasswordHash();
        }
        // An empty hash always refuses login, whatever password is given.
        if (StringUtil.isEmpty(userHash))
        {
            LOG.warn("User has no password hash; cannot log in.");
            return false;
        }
        return PasswordStorage.verifyPassword(cred.getPassword(), userHash);
    }

    /**
     * @return <code>true</code> iff a still valid in-memory password hash is held
     *  for the given user
     */
    public synchronized boolean usingTempInMemPassword(PssUserOrGroup user)
    {
        Entry e = user.isTransient() ? null : cache.get(user.getId());
        return e != null && e.isValid();
    }

    /**
     * A save to the database makes the memory copy unneeded; otherwise the new hash is kept with
     * the old one for comparison.
     */
    public synchronized void passwordChanged(PssUserOrGroup user, String oldPasswordHash,
            boolean savedToDatabase)
    {
        if (!user.isTransient())
        {
            if (savedToDatabase)
            {
                cache.remove(user.getId());
            }
            else
            {
                cache.put(user.getId(), new Entry(user, oldPasswordHash));
            }
        }
    }

    /**
     * Drops the entry once the saved hash is no longer the old one, or the user is disabled, so a
     * disabled user cannot log in with the memory copy.
     */
    public synchronized void userSaved(PssUserOrGroup user)
    {
        Entry e = cache.get(user.getId());
        if (e != null)
        {
            if (!StringUtil.areEqual(e.oldPasswordHash, user.getPasswordHash())
                    || !user.isEnabled())
                cache.remove(user.getId());
        }
    }

}
