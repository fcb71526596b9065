package com.ibm.disthubmq.impl.formats;

/** A chain of byte ranges, each one frame (or frame body) to be written in turn. */
public class ByteSequence {

    public byte[] frame;
    public int offset;
    public int framelen;
    public ByteSequence next;

    public ByteSequence(byte[] frame, int offset, int framelen) {
        this.frame = frame;
        this.offset = offset;
        this.framelen = framelen;
    }

    /** Adds s (and whatever follows it) at the end of this chain. */
    public void append(ByteSequence s) {
        ByteSequence last = this;
        while (last.next != null) last = last.next;
        last.next = s;
    }
}
