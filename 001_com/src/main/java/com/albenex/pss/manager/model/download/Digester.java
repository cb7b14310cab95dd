/*
 * Supplies the digest bytes computed over the data an implementation has seen.
 */
package com.albenex.pss.manager.model.download;

public interface Digester
{
   public byte[] getDigest() ;
}
