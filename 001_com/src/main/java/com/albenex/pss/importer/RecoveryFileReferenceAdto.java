/*
 * Pairs a moved-to path with an import job signature.
 */
package com.albenex.pss.importer;

public class RecoveryFileReferenceAdto {

    public String movedToPath;
    public String importJobSignature;
}
