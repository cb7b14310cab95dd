package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * SHA-256 and SHA-512 hashes of the content.
 */
public class SignatureDto {

    public HashDto sha256;  /*"sha256": {
        "hash": "lf7jjHtAC9vJzSnrBCLk9IAr7l6URfOXSJNGAWrYEB1c="
    },*/
    public HashDto sha512; /*"sha512": {
        "hash": "lf7jjHtAC9vJzSnrBCLk9IAr7l6URfOXSJNGAWrYEB1c="
    }*/
}
