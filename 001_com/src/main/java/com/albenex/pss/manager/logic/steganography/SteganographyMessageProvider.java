/*
 * Supplies the text to embed for a given object id and username.
 */
package com.albenex.pss.manager.logic.steganography;

public interface SteganographyMessageProvider {

    String execute(String steganographiedObjectId, String username);

}
