/*
 * A command-line tool that takes two millisecond timestamps and prints them as two properties
 * lines under the pss.version prefix. A zero first argument means the current time, and a zero
 * second argument means the same value as the first. Any failure, including a non-numeric
 * argument, prints a stack trace and exits with status 1.
 */
package com.albenex.pss.manager;

public class BuildTimeToProps {
    public static void main(final String[] args) {
        try {

            if (args.length != 2) {
                System.err.println("Usage BuildTimeToProps <buildtime> <swaebuildtime> )");
                System.exit(1);
            } else {
                BuildTimeInfo bti = new BuildTimeInfo();
                bti.buildTimeMillis = Long.parseLong(args[0]);
                // With arguments "0 0", both values become the same current time, because the
                // second falls back to the already-replaced first.
                if (bti.buildTimeMillis == 0) {
                    bti.buildTimeMillis = System.currentTimeMillis();
                }
                bti.swaeBuildTimeMillis = Long.parseLong(args[1]);
                if (bti.swaeBuildTimeMillis == 0) {
                    bti.swaeBuildTimeMillis = bti.buildTimeMillis;
                }
               
                outputProps(bti);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void outputProps(final BuildTimeInfo info) {
        final String prefix = "pss.version";
        // Each line is "key value" with a space separator, which Properties.load accepts.
        System.out.printf("%s.buildTimeMillis %s\n", prefix, info.buildTimeMillis);
        System.out.printf("%s.swaeBuildTimeMillis %s\n", prefix, info.swaeBuildTimeMillis);
    }

    /**
     * A mutable holder that passes both timestamps from main to outputProps.
     */
    private static class BuildTimeInfo {
        long buildTimeMillis;
        long swaeBuildTimeMillis;
    }
}
