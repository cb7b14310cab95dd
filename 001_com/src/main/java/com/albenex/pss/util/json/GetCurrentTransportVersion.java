package com.albenex.pss.util.json;

/**
 * Command-line entry point that prints the computed transport version.
 */
public class GetCurrentTransportVersion {

    // Prints the current transport VERSION
    public static void main(String[] args) {
        System.out.println(Transport.VERSION);
    }

}
