/*
 * Holds settings in two stores kept in step: a TypedProperties used for every typed read, and an
 * Apache Commons PropertiesConfiguration used only to write the settings out. Each mutator (init,
 * both setProperty overloads, remove, setProperties, addProperties) changes both stores. load
 * replaces the configuration with the file's contents and rebuilds the typed store from its keys.
 * Reads never consult the configuration, so a change made to only one store would show up in reads
 * but not in store output, or the reverse.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.util.TypedProperties;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.time.Duration;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

public class InitSettingsConfig
{
    private final TypedProperties properties;
    private PropertiesConfiguration config;

    public InitSettingsConfig()
    {
        properties = new TypedProperties();
        config = new PropertiesConfiguration();
    }

    /**
     * Empties both stores. It is package-private, so only code in this package can reset the
     * settings this way.
     */
    void init()
    {
        config.clear();
        properties.clear();
    }

    /**
     * Writes the same value to both stores so that reads and store output agree.
     */
    public void setProperty(String key, String value)
    {
        config.setProperty(key, value);
        properties.setProperty(key, value);
    }

    public boolean getProperty(String key, boolean defVal)
    {
        return properties.getProperty(key, defVal);
    }

    public String getProperty(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    public Object entrySet()
    {
        return properties.entrySet();
    }

    public int getIntegerProperty(String key, int defaultValue)
    {
        // The int default is boxed for the lookup, and the Integer result is unboxed on return.
        return properties.getIntegerProperty(key, Integer.valueOf(defaultValue));
    }

    public int getHexProperty(String key, int defaultValue)
    {
        // Same lookup, but it passes radix 16 so the stored text is parsed as hexadecimal rather
        // than decimal.
        return properties.getIntegerProperty(key, Integer.valueOf(defaultValue), 16);
    }

    public double getDoubleProperty(String key, double defaultValue)
    {
        return properties.getDoubleProperty(key, defaultValue);
    }

    /**
     * Convenience method to fetch an integer property but where a positive default should be returned if either no
     * property or a non-positive value is found.
     *
     * @param key               The key to lookup.
     * @param positiveDefaultValue The default value to return.
     *
     * @return The integer property or a positive default.
     */
    public int getIntegerPropertyReturningDefaultIfNotPositive(String key, int positiveDefaultValue)
    {
        // Checked only when assertions are enabled. Otherwise a non-positive default passes
        // through unchanged.
        assert (positiveDefaultValue > 0);
        Integer value = properties.getIntegerProperty(key, Integer.valueOf(positiveDefaultValue));
        // Example with a default of 30: a stored 0 or -5 gives 30, a stored 12 gives 12, and a
        // missing key gives 30 through the lookup default.
        return (value > 0 ? value : positiveDefaultValue);
    }

    public int getIntegerPropertyWithFallbackKey(String key, String fallbackKey, int defaultValue)
    {
        return properties.getIntegerPropertyWithFallbackKey(key, fallbackKey, defaultValue);
    }

    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }

    public String getStringPropertyWithFallbackKey(String key, String fallbackKey)
    {

        String first = properties.getProperty(key);

        // Falls back only when the first key gives null, so a first key set to an empty string
        // still wins over the fallback.
        return first != null ? first : properties.getProperty(fallbackKey);
    }

    public String getProperty(String key, String defVal, boolean useDefaultIfSetToEmptyString)
    {
        return properties.getProperty(key, defVal, useDefaultIfSetToEmptyString);
    }

    public Integer getIntegerProperty(String key, Integer defaultValue)
    {
        return properties.getIntegerProperty(key, defaultValue);
    }

    public String getPropertyWithFallbackKey(String key, String fallbackKey, String defVal, boolean useDefaultIfSetToEmptyString)
    {
        // Builds a two-key priority array so this method shares the multi-key lookup used below.
        return properties.getStringPropertyWithFallbackKeys(new String[] {key, fallbackKey}, defVal, useDefaultIfSetToEmptyString);
    }

    public String getPropertyWithFallbackKeys(String[] keysInPriorityOrder, String defVal, boolean useDefaultIfSetToEmptyString)
    {
        return properties.getStringPropertyWithFallbackKeys(keysInPriorityOrder, defVal, useDefaultIfSetToEmptyString);
    }

    public boolean getBooleanPropertyWithFallbackKeys(String[] keysInPriorityOrder, boolean defVal)
    {
        return properties.getBooleanPropertyWithFallbackKeys(keysInPriorityOrder, defVal);
    }

    public Set<String> stringPropertyNames()
    {
        return properties.stringPropertyNames();
    }

    public void forEach(BiConsumer<? super Object, ? super Object> action)
    {
        properties.forEach(action);
    }

    public boolean getPropertyWithFallbackKey(String key, String fallbackKey, boolean defVal)
    {
        return properties.getPropertyWithFallbackKey(key, fallbackKey, defVal);
    }

    public Duration getDurationDaysProperty(String key, Duration defVal, int minDays)
    {
        return properties.getDurationDaysProperty(key, defVal, minDays);
    }

    public Long getLongProperty(String key, Long defVal)
    {
        return properties.getLongProperty(key, defVal);
    }

    public TimeUnit getTimeUnitProperty(String key, TimeUnit defVal)
    {
        // The default is passed in text form through String.valueOf, so TimeUnit.SECONDS becomes
        // "SECONDS".
        return properties.getTimeUnitProperty(key, String.valueOf(defVal));
    }


    public void store(OutputStream outputStream, String header) throws IOException
    {
        config.setHeader("# " + header);
        // Closing the writer at the end of the block also closes the caller's output stream.
        try (var writer = new OutputStreamWriter(outputStream))
        {
            // Only the configuration is written, so values appear in the output only if they
            // arrived through this class's mutators or load.
            config.write(writer);
        } catch (ConfigurationException e)
        {
            // Configuration failures are rethrown as IOException so callers handle a single
            // exception type.
            throw new IOException(e);
        }
    }

    public void remove(String key)
    {
        config.clearProperty(key);
        properties.remove(key);
    }

    public void setProperties(TypedProperties properties)
    {
        // Both stores are cleared first, so keys missing from the given properties do not survive.
        config.clear();
        this.properties.clear();
        addProperties(properties);
    }

    public void load(File propFile) throws IOException
    {
        try{
            Configurations configs = new Configurations();
            // Replaces the configuration object instead of clearing it, so all earlier settings in
            // it are discarded.
            config = configs.properties(propFile);
            // The typed store is rebuilt from the loaded keys so that both stores hold the same
            // entries.
            properties.clear();
            Iterator<String> it = config.getKeys();
            while(it.hasNext())
            {
                String key=it.next();
                properties.put(key, config.getProperty(key));
            }
        }catch(ConfigurationException e)
        {
            throw new IOException(e);
        }

    }

    public void setProperty(String key, Object value)
    {
        config.setProperty(key, value);
        properties.put(key, value);
    }

    public void addProperties(TypedProperties props)
    {
        // Each key is cast to String, so a non-String key throws ClassCastException.
        props.forEach((k,v)-> setProperty((String)k, v));
    }
}
