// Stand-in for Minecraft's RegistryByteBuf (class_9129); not served by any registry, no netty. Only what
// the mod calls: a growable byte array with a reader and a writer index, like a netty heap buffer.
package net.minecraft;

import java.util.Arrays;

public class class_9129 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /** An empty buffer to write into. */
    public class_9129() {
        this.data = new byte[64];
    }

    /** A buffer holding these bytes, ready to be read. */
    public class_9129(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    /** Bytes left between the reader and the writer index. */
    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** readBytes(byte[]): fills the array from the reader index; throws if fewer bytes are readable. */
    public class_9129 method_52979(byte[] dst) {
        if (dst.length > readableBytes()) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + dst.length
                    + ") exceeds writerIndex(" + writerIndex + ")");
        }
        System.arraycopy(data, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    /** writeBytes(byte[]): appends the array at the writer index. */
    public class_9129 method_52983(byte[] src) {
        if (writerIndex + src.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + src.length));
        }
        System.arraycopy(src, 0, data, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }

    // ---- host side ----

    /** The readable bytes, without moving the reader index. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }
}
