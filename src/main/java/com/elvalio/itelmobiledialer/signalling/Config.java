package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Settings of the media path; plain fields that a caller may set.
 */
public final class Config {

    /**
     * Voice frames of 10 ms in one outgoing packet.
     */
    public int OUTGOING_FRAME_PER_PACKET = 2;
    /**
     * How many more times each outgoing packet is sent.
     */
    public int duplicateOutgoingPacket = 0;
    /**
     * Header sent in place of the RTP header, or null for RTP.
     */
    public ByteArray RTP_HEADER = null;
    /**
     * Factor applied to microphone samples.
     */
    public int terVoiceGain = 1;
    /**
     * With a configured header, 1 shrinks the trailing sequence number from two bytes to one.
     */
    public int useOneByteSequence = 0;
    public boolean randomOutgoingPacket = false;
    public int useXorRTP = 0;
    /**
     * Least length of dummy frames sent now and then, 0 for none.
     */
    public int sendDummyBigFrame = 0;

    /**
     * @return The length of the configured header, 0 if none is configured
     */
    public int getRtpHeaderLength() {
        // null means a plain RTP header is built instead, so no extra length is counted.
        return RTP_HEADER == null ? 0 : RTP_HEADER.length;
    }
}
