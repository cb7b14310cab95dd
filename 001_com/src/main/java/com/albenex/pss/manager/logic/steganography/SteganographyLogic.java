/*
 * Contract for hiding a provider-built message in an input file and returning the output path.
 */
package com.albenex.pss.manager.logic.steganography;

import java.nio.file.Path;

public interface SteganographyLogic {

    Path performSteganography(String steganographyObjectId, Path inputFile, Path outputFile, String currentUsername, SteganographyMessageProvider steganographyMessageProvider);
}
