/*
 * Copies a byte array into a fresh array of a chosen length.
 */
package org.tornerex.program.android.sync.foursquare.array;

public class ArrayResizer {

    /**
     * Returns a new array of the given length holding the old bytes at its front, cut or padded
     * with zeros.
     */
    public static byte[] resize(byte[] array, int length) {
        byte[] resized = new byte[length];
        // Copying the smaller of the two lengths keeps arraycopy in bounds: for example, 3 bytes
        // resized to 5 gives those 3 followed by two zeros. A negative length throws when the new
        // array is created.
        System.arraycopy(array, 0, resized, 0, Math.min(array.length, length));
        return resized;
    }
}
