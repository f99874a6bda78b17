/*
 * Static helpers that concatenate, slice and chunk byte and short arrays and convert 16-bit
 * samples to and from bytes in little-endian order. toByteList and toShortList split a buffer into
 * fixed-size pieces, and toLongArray joins byte pieces back, optionally keeping only the tail.
 * None of them keep state.
 */
package net.midezo.yasea;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BufferUtil {

    /**
     * Sizes the output by summing lengths first, then copies each array in argument order; passing
     * no arrays gives an empty result.
     */
    public static byte[] joinArray(byte[]... arrays) {
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }
        // create the destination array
        byte[] destination = new byte[totalLength];

        // copy ranges of bytes from each array into the destination array
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, destination, offset, array.length);
            offset += array.length;
        }

        return destination;
    }

    public static short[] joinArray(short[]... arrays) {
        int totalLength = 0;
        for (short[] array : arrays) {
            totalLength += array.length;
        }
        // create the destination array
        short[] destination = new short[totalLength];

        // copy ranges of shorts from each array into the destination array
        int offset = 0;
        for (short[] array : arrays) {
            System.arraycopy(array, 0, destination, offset, array.length);
            offset += array.length;
        }

        return destination;
    }

    /**
     * end is exclusive, so subArray(b, 2, 5) returns three bytes.
     */
    public static byte[] subArray(byte[] bytes, int start, int end) {
        byte[] subArray = Arrays.copyOfRange(bytes, start, end);

        return subArray;
    }

    public static byte[] toByteArray(short[] shortArray) {
        return toByteArray(shortArray, shortArray.length * 2);
    }

    /**
     * Writes each short as two bytes, low byte first; e.g. 0x0102 becomes 02 01. byteArraySize
     * must be at least twice the short count or the put overflows, and any extra bytes stay zero.
     */
    public static byte[] toByteArray(short[] shortArray, int byteArraySize) {
        byte[] byteArray = new byte[byteArraySize];
        ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortArray);
        return byteArray;
    }

    /**
     * Cuts bytes into pieces of limit bytes, the last one holding the remainder; 10 bytes with
     * limit 4 give pieces of 4, 4 and 2. Empty input gives an empty list.
     */
    public static List<byte[]> toByteList(byte[] bytes, int limit) {
        List<byte[]> byteChunks = new ArrayList<>();
        int sourceLength = bytes.length;
        int start = 0;

        while (start < sourceLength) {
            int blockSize = sourceLength - start;
            if (blockSize >= limit)
                blockSize = limit;

            byte[] chunk = new byte[blockSize];
            System.arraycopy(bytes, start, chunk, 0, blockSize);
            start += blockSize;
            byteChunks.add(chunk);
        }

        return byteChunks;
    }

    /**
     * Rejoins chunks in list order, each join copying everything so far. reducedSize -1 keeps all;
     * otherwise only the last reducedSize bytes stay, e.g. 10 bytes with reducedSize 4 keep bytes
     * 6 to 9, and a larger reducedSize keeps everything.
     */
    public static byte[] toLongArray(List<byte[]> byteChunks, int reducedSize) {
        byte[] audio = new byte[0];

        for (byte[] chunk : byteChunks)
            audio = joinArray(audio, chunk);

        if (reducedSize != -1) {
            int start = audio.length - reducedSize;

            if (start < 0)
                start = 0;

            audio = Arrays.copyOfRange(audio, start, audio.length);
        }

        return audio;
    }

    public static short[] toShortArray(byte[] byteArray, int byteArraySize) {
        // Reads byteArraySize / 2 shorts from the start, so an odd size drops the last byte; e.g.
        // bytes 02 01 yield 0x0102.
        short[] shortArray = new short[byteArraySize / 2];
        ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortArray);

        return shortArray;
    }

    public static List<short[]> toShortList(short[] shorts, int limit) {
        List<short[]> shortChunks = new ArrayList<>();
        int sourceLength = shorts.length;
        int start = 0;

        while (start < sourceLength) {
            int blockSize = sourceLength - start;
            if (blockSize >= limit)
                blockSize = limit;

            short[] shortChunk = new short[blockSize];
            System.arraycopy(shorts, start, shortChunk, 0, blockSize);
            start += blockSize;
            shortChunks.add(shortChunk);
        }

        return shortChunks;
    }

    public static byte[] toWrappedByteArray(short[] shortArray) {
        byte[] byteArray = new byte[shortArray.length * 2];
        ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shortArray);

        return byteArray;
    }
}
