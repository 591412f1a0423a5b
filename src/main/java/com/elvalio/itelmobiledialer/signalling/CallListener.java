package com.elvalio.itelmobiledialer.signalling;

/**
 * Implemented by the call screen to hear of the call's progress.
 */
public interface CallListener {

    /**
     * @param duration Time since the call timer started, as "mm:ss" or "h:mm:ss"
     */
    void updateDuration(String duration);
}
