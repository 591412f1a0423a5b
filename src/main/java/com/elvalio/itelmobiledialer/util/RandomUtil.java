package com.elvalio.itelmobiledialer.util;

import java.util.Random;

/**
 * Random numbers for the packet disguises.
 */
public final class RandomUtil {

    /**
     * Read by the media sender: while false, it pauses between packets.
     */
    public static boolean sleepAble = false;

    private static final Random random = new Random();

    /**
     * @return A random number, never negative
     */
    public static int nextInt() {
        // The bound is exclusive: results run from 0 to Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
