package com.ibm.disthubmq.impl.util;

/** Release numbers: "major.minor" as (major << 16) | minor. */
public class Release {

    /** The release a peer announced, e.g. "1.2" gives 0x00010002; further parts ("1.2.3") are ignored. */
    public static int getRemoteRelease(String release) {
        if (release == null) throw new IllegalArgumentException("no release");
        String[] parts = release.trim().split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (major < 0 || major > 0x7fff || minor < 0 || minor > 0xffff) throw new NumberFormatException();
            return (major << 16) | minor;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("release " + release);
        }
    }
}
