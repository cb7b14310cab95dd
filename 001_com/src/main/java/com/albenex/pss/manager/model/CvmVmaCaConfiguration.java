/*
 * Wraps a single CA metadata value for VMA certificate issuing. Equality and hashing delegate
 * entirely to that value, and two wrappers that both hold null are equal.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;

import java.util.Objects;

public class CvmVmaCaConfiguration
{
    public CertificateConfigurationMetadata.CaMetadata vmaCa;

    @Override
    public boolean equals (Object o)
    {
        // The instanceof pattern returns false for null, and unlike a getClass check it lets a
        // subclass instance compare equal.
        if (o instanceof CvmVmaCaConfiguration that)
        {
            return Objects.equals(vmaCa, that.vmaCa);
        }
        return false;
    }

    @Override
    public int hashCode ()
    {
        return Objects.hash(vmaCa);
    }
}
