package com.elvalio.itelmobiledialer.util;

/**
 * A slice of a byte array: the bytes from offset on, length of them.
 */
public final class ByteArray {

    public final byte[] arr;
    public final int offset;
    public final int length;

    /**
     * Class constructor
     *
     * @param aArr The whole array as the slice
     */
    public ByteArray(byte[] aArr) {
        // The array is not copied, so later writes to it show through the slice.
        arr = aArr;
        offset = 0;
        length = aArr.length;
    }
}
