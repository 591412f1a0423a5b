package com.elvalio.itelmobiledialer.media;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaEncoder;

import java.util.Collections;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

/**
 * Encodes microphone frames to G.729 with libjitsi's Java encoder.
 */
public final class AudioInterface {

    /**
     * Created lazily by getInstance() and never released, so one open encoder serves every call;
     * encode() is synchronized because the encoder, pcm and pcmBuffer are shared.
     */
    private static AudioInterface instance;

    private final JavaEncoder encoder = new JavaEncoder();
    private final Buffer pcmBuffer = new Buffer();
    /**
     * One frame of 80 samples, little endian.
     */
    private final byte[] pcm = new byte[160];

    private AudioInterface() {
        // 8 kHz, 16-bit, mono, signed, little-endian PCM: one frame of 80 samples is 10 ms and
        // fills the 160 bytes of pcm.
        AudioFormat pcmFormat = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1,
                AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
        encoder.setInputFormat(pcmFormat);
        encoder.setOutputFormat(encoder.getSupportedOutputFormats(pcmFormat)[0]);
        // Asks for 10 ms packets, the length of one 80-sample frame that encode() feeds in.
        encoder.setAdvancedAttributes(Collections.singletonMap("ptime", "10"));
        try {
            encoder.open();
        } catch (ResourceUnavailableException e) {
            // The exception leaves instance null, so a later getInstance() tries to open a new
            // encoder.
            throw new IllegalStateException(e);
        }
        pcmBuffer.setFormat(pcmFormat);
        pcmBuffer.setData(pcm);
    }

    public static synchronized AudioInterface getInstance() {
        if (instance == null) {
            instance = new AudioInterface();
        }
        return instance;
    }

    /**
     * Encodes one frame of 80 samples to one G.729 frame.
     *
     * @param samples The frame
     * @param out     Where the G.729 frame goes
     * @param offset  Where in out it starts
     * @return The number of bytes written, 10 for a whole frame
     */
    public synchronized int encode(short[] samples, byte[] out, int offset) {
        // samples must hold at least 80 values or this throws; values past the 80th are ignored.
        for (int i = 0; i < 80; i++) {
            // Low byte first, matching LITTLE_ENDIAN: 0x1234 becomes 0x34, 0x12, and -2 becomes
            // 0xFE, 0xFF, since >> keeps the sign.
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        // Set again on every call so each frame is read from a full 160-byte buffer.
        pcmBuffer.setOffset(0);
        pcmBuffer.setLength(pcm.length);
        Buffer g729Buffer = new Buffer();
        encoder.process(pcmBuffer, g729Buffer);
        // out needs room for the encoded length from offset on, or arraycopy throws.
        System.arraycopy((byte[]) g729Buffer.getData(), g729Buffer.getOffset(), out, offset, g729Buffer.getLength());
        return g729Buffer.getLength();
    }
}
