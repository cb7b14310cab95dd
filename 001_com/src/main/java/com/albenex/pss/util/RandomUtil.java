package com.albenex.pss.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class RandomUtil
{
    /**
     * If running junit then it shouldn't matter if you use a random random or
     * a strong random because the results are thrown away!
     *
     * If running in production then use a strong random to generate keys
     */
    public static Random getInstanceStrong()
    {
        if (RunEnvironment.RUNNING_IN_JUNIT)
        {
            // Under JUnit a plain Random avoids blocking on the strong entropy source.
            return new Random();
        }
        else
        {
            try
            {
                return SecureRandom.getInstanceStrong();
            }
            catch (NoSuchAlgorithmException e)
            {
                // Stops with an Error because no strong random source exists to create keys.
                throw new Error("Cannot create encryption key", e);
            }
        }
    }
}
