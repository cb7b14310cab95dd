/*
 * A ResourceBundle that holds resources and their attached properties in maps keyed by the
 * converted key type. Subclasses feed entries through set. A key ending in a PropertyKey suffix
 * becomes a property of an already-set resource, so each resource must be set before its
 * properties.
 */
package com.albenex.pss.i18n;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class MapResourceBundle<K> extends ResourceBundle implements PropertyResourceBundle<K> {
    /**
     * Checked in array order; the first suffix that matches wins.
     */
    private PropertyKey[] propertyKeys;
    private Map<K,Object> objects = new HashMap<K, Object>();
    private Map<K,Map<PropertyKey, Object>> properties = new HashMap<K, Map<PropertyKey, Object>>();
    
    protected MapResourceBundle(PropertyKey[] propertyKeys) {
        this.propertyKeys = propertyKeys;
    }
    
    /**
     * Converts the string version of a key as used in the resource file
     * to the type of key the resource accessor uses. e.g. sometimes this
     * will be an enum name, and sometimes a key name 
     */
    protected abstract K getKey(String key);
    
    @Override
    protected Object handleGetObject(String key) {
        // A null result lets ResourceBundle continue the lookup in its parent chain.
        return objects.get(getKey(key));
    }

    @Override
    public Enumeration<String> getKeys() {
        return new Enumeration<String>() {
            // Lists only this bundle's own resources, not its properties or the parent's keys.
            private Iterator<K> it = objects.keySet().iterator();
            
            @Override
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            @Override
            public String nextElement() {
                return it.next().toString();
            }
        };
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Object getProperty(K key, PropertyKey property) {
        // Falls back to the parent only when this bundle lacks the resource itself. A present
        // resource without the property returns null here.
        if (!objects.containsKey(key)) {
            if (parent instanceof PropertyResourceBundle) {
                PropertyResourceBundle<K> prb = (PropertyResourceBundle<K>) parent;
                return prb.getProperty(key, property);
            } else {
                return null;
            }
        }
        Map<PropertyKey, Object> props = properties.get(key);
        return props == null ? null : props.get(property);
    }
    
    protected void set(String key, Object value) {
        // For example, with a PropertyKey whose suffix is "_tip", set("save_tip", v) stores v as
        // that property of "save". This throws MissingResourceException if "save" was not set
        // first.
        PropertyKey pk  = null;
        for (PropertyKey candidate : propertyKeys) {
            String suffix = candidate.getResourceKeySuffix(); 
            if (key.endsWith(suffix)) {
                pk = candidate;
                key = key.substring(0,  key.length() - suffix.length());
                break;
            }
        }
        K k = getKey(key);
        if (pk != null) {
            if (!objects.containsKey(k)) {
                throw new MissingResourceException("Cannot set property " + pk.getResourceKeySuffix() + " for missing resource " + key, getLocale().toString(), key);
            }
            Map<PropertyKey, Object> props = properties.get(k);
            if (props == null) {
                props = new HashMap<PropertyKey, Object>();
                properties.put(k, props);
            }
            props.put(pk, value);
        } else {
            // Setting the same plain key again replaces its value.
            objects.put(k, value);
        }
    }
}
