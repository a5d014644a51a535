/*
 * Replaces System.out with a PrintStream that still prints every line but also keeps each println
 * line that starts with the UnitySendMessage prefix, with the prefix cut off. Call install before
 * the code under test runs, and uninstall to put back the saved stream.
 */
package com.syrodor.eyecastprov2;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Collects what the UnityPlayer stand-in prints ("object method code|message"), passing all output on. */
public final class UnityMessages extends PrintStream {
    private static final String PREFIX = "UnitySendMessage ";

    /**
     * Copy-on-write, so a test can read the list while another thread adds to it.
     */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final PrintStream original;

    private UnityMessages(PrintStream original) {
        super(original, true);
        this.original = original;
    }

    public static UnityMessages install() {
        UnityMessages unity = new UnityMessages(System.out);
        System.setOut(unity);
        return unity;
    }

    public void uninstall() {
        System.setOut(original);
    }

    @Override
    public void println(String line) {
        // Only println(String) calls are checked; other print methods pass through unrecorded.
        if (line.startsWith(PREFIX)) {
            messages.add(line.substring(PREFIX.length()));
        }
        super.println(line);
    }
}
