/*
 * Persists a platform key together with its id as a Hibernate entity. The key itself is stored as
 * JSON through the nested user type.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.platform.PlatformKey;
import com.albenex.pss.util.jose.JwsUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class PlatformPrivateKey extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    private String keyId;
    private PlatformKey key;

    /**
     * Converts PlatformKey to and from JSON with a Gson built from JwsUtil's builder, created with
     * true. Copies Hibernate takes come from clonePrivate, and null stays null.
     */
    public static class PlatformPrivateKeyUserType extends JsonUserType<PlatformKey> {
        /**
         * One builder is shared by all instances, and each createGson call builds a fresh Gson
         * from it.
         */
        private final static GsonBuilder gsonBuilder = JwsUtil.createGsonBuilder(true);

        public PlatformPrivateKeyUserType() {
            super(PlatformKey.class);
        }

        @Override
        protected PlatformKey cloneObject(PlatformKey key) {
            return key!=null ? key.clonePrivate() : null;
        }

        @Override
        protected Gson createGson() {
            return gsonBuilder.create();
        }
    }

    /**
     * The key must not be null, since its id is read here. keyId is copied once, and setKey does
     * not update it.
     */
    public PlatformPrivateKey(final PlatformKey key) {
        this.keyId = key.getId();
        this.key = key;
    }

    /** Used by Hibernate **/
    @SuppressWarnings("unused")
    protected PlatformPrivateKey() {
    }

    /**
     * Mapped as a CLOB and required by validation.
     */
    @NotNull
    @JdbcTypeCode(Types.CLOB)
    protected String getKeyId() {
        return keyId;
    }

    protected void setKeyId(String id) {
        this.keyId = id;
    }

    @Column(name="key_",nullable = false)
    @Type(value=PlatformPrivateKeyUserType.class)
    public PlatformKey getKey() {
        return key;
    }

    protected void setKey(PlatformKey key) {
        this.key = key;
    }

}
