package com.ibm.disthubmq.impl.formats;

/** Maps a peer's release to the interpretation (message encoding) that release reads. */
public class ReleaseTable {

    public static final ReleaseTable[] releases = {
        new ReleaseTable(0x00010002, (short) 1), // release 1.2
    };

    public final int release;
    public final short interp;

    public ReleaseTable(int release, short interp) {
        this.release = release;
        this.interp = interp;
    }

    /** True if some release is read in interpretation interp. */
    static boolean knowsInterpretation(short interp) {
        for (int i = 0; i < releases.length; i++) {
            if (releases[i].interp == interp) return true;
        }
        return false;
    }
}
