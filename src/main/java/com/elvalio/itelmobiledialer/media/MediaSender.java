/*
 * Captures 8 kHz mono microphone audio on its own urgent-audio thread, encodes it in 10 ms frames
 * through AudioInterface and sends it as RTP-style UDP packets to the provider's remote address
 * over the provider's RTP socket. The constructor starts the thread, which blocks until wakeUp();
 * pause() makes it release the recorder and block again, and stopSending() ends it. Each pass of
 * the loop may first resend the previous packet, then either sends a burst of DTMF event packets
 * queued by pressKey() or builds one media packet from several frames, putting ring-back or
 * hold-music data from assets in place of the encoded audio when the provider asks for them.
 * Before a packet goes out, configuration can trim, shift, pad or XOR it and can add a
 * random-length dummy datagram. While the timer runs, the call duration is formatted about every
 * half second and passed to the provider's call listener.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * MediaSender grabs voice data from microphone and forms UDP packet and
 * finally sends it to remote host.
 */
public final class MediaSender extends Thread {

    /**
     * DatagramPacket object to send data from microphone to remote host.
     */
    private volatile DatagramPacket mediaPacket;

    /**
     * DatagramPacket object to send muted data to remote host.
     */
    private volatile DatagramPacket mutedPacket;

    /**
     * DatagramPacket object to send dummy frames to remote host.
     */
    private volatile DatagramPacket dummyPacket;

    /**
     * Flag if the sender thread is running.
     */
    private volatile boolean running = false;
    /**
     * Whether the configured header is used instead of a built RTP header.
     */
    private boolean rtpHeaderEnabled = false;
    /**
     * Set while microphone input is paused; the thread waits until woken up.
     */
    private volatile boolean waiting = true;
    /**
     * Set by wakeUp() while waiting, so that a wake-up before the thread waits is not lost.
     */
    private boolean wokenUp = false;
    /**
     * Pending DTMF event code: -1 means none, 0 to 9 are the digits, 10 is '*' and 11 is '#'.
     * Written by pressKey() from other threads and read by run(), which sets it back to -1 once a
     * burst is sent and after every wake-up.
     */
    private volatile int dtmfDigit = -1;
    /**
     * A reference to AudioRecord.
     */
    private AudioRecord audioRecord;
    /**
     * Reference to SIPProvider.
     */
    private SIPProvider provider;
    /**
     * Reference to ring back tone's length.
     */
    private int rbtLength = 0;
    /**
     * Reference to length of hold music.
     */
    private int holdMusicLength = 0;
    /**
     * Read once per packet into run()'s lastMuted, so the flag cannot change between a packet and
     * its duplicates.
     */
    private volatile boolean muted = false;
    /**
     * Size of buffer to hold RTP packet.
     */
    private final int bufferSize = 212;
    int maxSeen = Integer.MIN_VALUE, minSeen=Integer.MAX_VALUE;
    /**
     * startTime is set by startTimer() and is the reference for every duration update; currentTime
     * and elapsedMillis are scratch values for that calculation.
     */
    private long startTime, currentTime, elapsedMillis;
    /**
     * Zero means the duration timer is off; a positive value turns the half-second updates on in
     * run().
     */
    private long timerOrigin = 0;
    /**
     * Reused for each duration string to avoid a new builder every half second; it is cleared with
     * setLength(0) before each use.
     */
    private StringBuilder timeText = new StringBuilder();
    /**
     * Monitor shared by wakeUp() and the waiting branch of run(); wokenUp is read and written only
     * while holding it.
     */
    private Object waitLock = new Object();
    /**
     * Number of payload bytes in the current packet.
     */
    private int bufferByteCnt;

    /**
     * Class constructor
     *
     * @param aSIPProvider SIPProvider object
     */
    public MediaSender(SIPProvider aSIPProvider) 
    {
        // Naming the thread makes it easy to find in thread dumps and profilers.
        super("MediaDataSend");
        provider = aSIPProvider;
        // Decided once per sender: a positive configured header length selects the copied header
        // with a trailing sequence number, otherwise run() builds a 12-byte header itself.
        rtpHeaderEnabled = SIPProvider.getConfig().getRtpHeaderLength() > 0;
        // The thread starts immediately, but since waiting starts out true, run() blocks in its
        // first pass until wakeUp() is called.
        start();
    }

    /**
     * Sets the current digit.
     *
     * @param digit The digit to use.
     */
    private synchronized void setDtmfDigit(int digit) {
        // Synchronized together with getDtmfDigit(), so the digit is handed between the caller's
        // thread and the sender thread under one lock.
        dtmfDigit = digit;
    }

    /**
     * Send the data over the network.
     *
     * @param ds     Reference to DatagramSocket
     * @param packet Data to be sent
     * @throws IOException
     */
    private void sendPacket(DatagramSocket ds, DatagramPacket packet)
            throws IOException {
        // Any IOException goes to the caller; run() reacts by skipping the rest of the current
        // pass.
        ds.send(packet);
        // The counter grows by bufferByteCnt, the payload count of the media packet built last,
        // not by the datagram's length, so headers, padding and dummy data are not counted.
        provider.bytesSent += bufferByteCnt;
    }
    // apply mic gain
    public static int clipCount = 0;
    /**
     * Scales the first 80 samples in place by an integer gain and saturates any sample whose
     * product would leave the 16-bit range, counting each saturation in the shared static
     * clipCount.
     */
    private static void applyGain(short s[], int gain)
    {
    	Log.i("gain","mic gain "+gain);
        // Thresholds are computed by division beforehand so the multiplication never overflows:
        // for gain 2, max is 16383 and min is -16384, so 20000 becomes 32767 while 10000 becomes
        // 20000.
        int min = Short.MIN_VALUE / gain;
        int max = Short.MAX_VALUE / gain;
        // The count is fixed at 80 to match smlBuf in run(), one 10 ms frame at 8000 Hz; a shorter
        // array would throw.
        for (int i = 0; i < 80; i++) {
        	short s16 = s[i];
            if (s16 > max) {
                clipCount++;
                s[i] = Short.MAX_VALUE;
            } else if (s16 < min) {
                clipCount++;
                s[i] = Short.MIN_VALUE;
            } else {
                // Reached only when min <= s16 <= max, so the product still fits in a short.
                s16 *= gain;
                s[i] = s16;
            }
        }
    }

    private synchronized int getDtmfDigit() {
        return dtmfDigit;
    }
    private static int[] sampleRates = {8000, 11025, 22050, 44100};

    /**
     * Reads the whole ring-back asset into memory and records its size in rbtLength for run()'s
     * wrap-around; returns null on an IOException, and run() then never plays the tone.
     */
    private byte[] loadRbt() {
        InputStream inputStream = null;
        byte[] ret = null;
        try {
            inputStream = provider.getContext().getAssets().open("rbt.g729");
            // available() is taken as the total length of the asset stream, and a single read() is
            // expected to fill the buffer.
            rbtLength = inputStream.available();
            ret = new byte[rbtLength];
            inputStream.read(ret);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /**
     * Same approach as loadRbt() for the hold-music asset, storing its size in holdMusicLength;
     * null on failure disables hold music in run().
     */
    private byte[] loadHoldMusic() {
        InputStream inputStream = null;
        byte[] ret = null;
        try {
            inputStream = provider.getContext().getAssets().open("hold_music.g729");
            holdMusicLength = inputStream.available();
            ret = new byte[holdMusicLength];
            inputStream.read(ret);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }
    
    /**
     * Pauses (temporarily) microphone input
     */
    public final void pause() {
        // Only sets the flag; the loop notices it at the top of its next pass, then stops and
        // releases the recorder and blocks until wakeUp().
        waiting = true;
    }

    /**
     * Injects the pressed key into the media data stream
     *
     * @param aKey The key that has been pressed
     */
    public final void pressKey(char aKey) {
        // Maps '*' to 10 and '#' to 11; any other character becomes its offset from '0', so '5'
        // gives 5, while a character such as 'A' gives 17, which the DTMF switch in run() sends
        // nothing for.
        if (aKey == '*') {
            setDtmfDigit(10);
        } else if (aKey == '#') {
            setDtmfDigit(11);
        } else {
            setDtmfDigit(aKey - '0');
        }
    }
    /**
     * Resumes execution of thread
     */
    public final void wakeUp() {
        // Holding waitLock orders this against the waiting thread's check of wokenUp.
        synchronized (waitLock) {
            // wokenUp only becomes true while waiting is set, so calling wakeUp() on a sender that
            // is already running has no lasting effect; notify() wakes the single waiting sender
            // thread.
            wokenUp = waiting;
            waitLock.notify();
        }
    }

    /**
     * Updates the IP destination address of sent packet
     */
    public final void updateRemoteAddress() {
        // Points the media, muted and dummy packets at the provider's current remote address; the
        // packets are created in run(), which also calls this after every wake-up.
        Log.i("MobileDialer", "dev time "+provider.remoteAddress);
        mediaPacket.setSocketAddress(provider.remoteAddress);
        mutedPacket.setSocketAddress(provider.remoteAddress);
        dummyPacket.setSocketAddress(provider.remoteAddress);
    }

    /**
     * Stops sending microphone input
     */
    public final void stopSending() {
        // Acts only once, while running is true, which run() sets as it begins.
        if (running) {
            running = false;
            try {
                // interrupt() breaks the thread out of waitLock.wait() or Thread.sleep(); join()
                // then waits until run() has returned, so the recorder is not released while the
                // loop is still reading from it.
                this.interrupt();
                this.join();
            } catch (Exception e) {
            }
            try {
                // Failures here are ignored, for example when the loop already released the
                // recorder while pausing and audioRecord is null.
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Repeated calls keep the first start time until resetTimer() clears timerOrigin, so the
     * displayed duration does not restart on every call.
     */
    public final void startTimer() {
        if (timerOrigin == 0) {
            timerOrigin = System.currentTimeMillis();
            startTime = timerOrigin;
        }
    }
    
    /**
     * Turns the duration updates off; the next startTimer() then measures from that new moment.
     */
    public final void resetTimer() {
        timerOrigin = 0;
    }

    /**
     * Takes effect at the next packet: run() then sends the muted buffer at the length the media
     * packet would have had.
     */
    public final void mute() {
        muted = true;
    }

    /**
     * Takes effect at the next packet, which is built and sent from the encoded audio again.
     */
    public final void unmute() {
        muted = false;
    }

    /**
     * Buffer sent while muted.
     */
    byte[] mutedBuffer;
  
    /**
     * Audio capture from microphone and sends the data over network
     */
    @Override
    public final void run() 
    {
        // Raise the thread priority
        android.os.Process.
                setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Set the running flag
        running = true;
        // Configuration is read once per run; frames per packet sets packet size, and
        // duplicateOutgoing is how many extra copies of each packet are resent.
        int OUTGOING_FRAME_PER_PACKET = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET, duplicateOutgoing = SIPProvider.getConfig().duplicateOutgoingPacket;
        // Read once; when false, the loop sleeps after every packet to spread sends out over time.
        boolean sleepAble = RandomUtil.sleepAble;
        // Both assets are loaded once per run; a null buffer disables that source for the whole
        // call.
        byte rbtBuff[] = loadRbt();
        byte holdMusicBuff[] = loadHoldMusic();
        // seq and ts are carried across DTMF bursts and pauses, so both continue from their last
        // values rather than restarting.
        int seq, ts = 909000, rtpHeaderLen = SIPProvider.getConfig().getRtpHeaderLength();

        // Buffer to hold RTP packet
        byte[] sendBuff = new byte[bufferSize];
        // Initialize RTP header
        if (rtpHeaderEnabled) {
            // rtpHeaderEnabled already implies a positive length, so the configured bytes fill the
            // start of the packet and payload follows them.
            if (rtpHeaderLen > 0) // copy the configured header
            {
                System.arraycopy(SIPProvider.getConfig().RTP_HEADER.arr, SIPProvider.getConfig().RTP_HEADER.offset, sendBuff,
                        0, rtpHeaderLen);
            }
        } else {
            // This 12-byte header keeps its version, payload type and SSRC for the whole call;
            // bytes 2 to 7 (sequence and timestamp) are rewritten for each packet.
            sendBuff[0] = (byte) 0x80;    // Protocol version
            sendBuff[1] = (byte) 0x12;    // Payload type
            sendBuff[8] = (byte) 0x19;    // SSRC
            sendBuff[9] = (byte) 0x2E;
            sendBuff[10] = (byte) 0x20;
            sendBuff[11] = (byte) 0x4D;
            rtpHeaderLen = 12;
        }

        // Shared encoder used for every microphone frame; its return value is the number of bytes
        // written into sendBuff.
        AudioInterface audioInterface = AudioInterface.getInstance();
        // One frame of 80 16-bit samples, which is 10 ms at the 8000 Hz recording rate.
        short[] smlBuf = new short[80];
        // Refreshed after every wake-up, in case the provider has swapped the socket while the
        // sender was paused.
        DatagramSocket rtpSocket = provider.rtpSocket;

        // Allocated zero-filled and not written in this class, so a muted packet carries zeros of
        // the current packet's length.
        mutedBuffer = new byte[sendBuff.length];
        mediaPacket = new DatagramPacket(sendBuff, sendBuff.length);
        mutedPacket = new DatagramPacket(mutedBuffer, sendBuff.length);
        // The dummy packet starts on the muted buffer, but its data is replaced with the
        // provider's random data before it is first sent.
        dummyPacket = new DatagramPacket(mutedBuffer, sendBuff.length);

        seq = 1;
        ts = 909000;
        // Number of packets in half a second: with 2 frames per packet, each packet covers 20 ms
        // and 500 / 20 = 25, so every 25th sequence number triggers a duration update.
        int secondCount = 500 / (OUTGOING_FRAME_PER_PACKET*10), holdByteCnt = 0, rbtByteCnt = 0;
        boolean lastMuted = false; // whether the last packet went out muted, as its duplicates must
        main:
        while (running) {
            // Entered on the first pass and after every pause(): the recorder is stopped and
            // released before blocking, so the microphone is freed while paused.
            if (waiting) {
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                }
                synchronized (waitLock) {
                    try {
                        // Waiting in a loop on wokenUp guards against spurious wake-ups; an
                        // interrupt from stopSending() leaves the loop through the catch.
                        while (!wokenUp) {
                            waitLock.wait();
                        }
                    } catch (Exception e) {
                    } finally {
                        // Runs whether the wait ended by notify or by interrupt, so the loop
                        // continues with a fresh recorder or exits at the running check below.
                        waiting = false;
                        wokenUp = false;
                    }
                }
                // Socket and destination are taken again because either may have changed during
                // the pause, and a DTMF key pressed before the wake-up is dropped.
                rtpSocket = provider.rtpSocket;
                updateRemoteAddress();
                setDtmfDigit(-1);

                // stopSending() clears running before interrupting, so a wake-up caused by
                // stopping ends the loop here without opening the microphone.
                if (!running) {
                    break;
                }

                // From Honeycomb on, the voice-communication source is used, which the platform
                // tunes for calls; older devices record from the plain microphone.
                final int audioSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;

                //Start listening on the audio from the MIC
                int channel = AudioFormat.CHANNEL_IN_MONO,
                        encodingBits = AudioFormat.ENCODING_PCM_16BIT;
                int SAMPLE_RATE = 8000;

                // The minimum buffer is enlarged sixteen-fold and kept at least 1600 bytes, which
                // is 100 ms of 16-bit mono audio at 8000 Hz, to absorb scheduling delays.
                int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, channel, encodingBits) * 16;
                if (minBuffer < 1600) {
                    minBuffer = 1600;
                }

                // A new recorder is needed after the release above; one that failed to initialize
                // is also replaced before recording starts.
                if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, channel, encodingBits, minBuffer);
                }
                audioRecord.startRecording();
            }
                else if(duplicateOutgoing!=0)
            {
                // Skipped on the first pass after a wake-up because of the if/else; otherwise the
                // previous packet is resent duplicateOutgoing times, as muted or media to match
                // what lastMuted recorded.
                try {
                    for (int i = 0; i < duplicateOutgoing; i++) {
                        if (lastMuted) {
                            mutedPacket.setLength(bufferByteCnt + rtpHeaderLen);
                            sendPacket(rtpSocket, mutedPacket);
                        } else {
                            sendPacket(rtpSocket, mediaPacket);
                        }
                    }
                } catch (Exception e) {
                    // A failed resend abandons this pass, including any pending DTMF and the next
                    // frame, and the loop starts over at the top.
                    continue main;
                }
            }
            
            // A queued key takes over this pass: the DTMF packets are sent instead of audio, and
            // the loop then continues without reading the microphone.
            if (getDtmfDigit() != -1)
            {
            	 // A separate 16-byte packet: a 12-byte header built here followed by 4 event
            	 // bytes filled for each step of the burst.
            	 byte dtmfBuff[] = new byte[16];
                 DatagramPacket dtmfPacket = new DatagramPacket(dtmfBuff, dtmfBuff.length);
                 dtmfPacket.setSocketAddress(provider.remoteAddress);

                 // The timestamp is written once for the whole burst, so every packet of one key
                 // carries the same ts value.
                 dtmfBuff[4] = (byte) ((ts >> 24) & 0xFF);
                 dtmfBuff[5] = (byte) ((ts >> 16) & 0xFF);
                 dtmfBuff[6] = (byte) ((ts >> 8) & 0xFF);
                 dtmfBuff[7] = (byte) (ts & 0xFF);
                 dtmfBuff[0] = (byte) 0x80;    // Protocol version

                 // The payload type byte depends on the type the provider negotiated for DTMF.
                 if (provider.dtmfPayloadType == 96) {
                     dtmfBuff[1] = (byte) 0xE0;    // Payload type
                 } else {
                     dtmfBuff[1] = (byte) 0xE5;    // Payload type
                 }
                 // SSRC
                 dtmfBuff[8] = (byte) 0x19;
                 dtmfBuff[9] = (byte) 0x2E;
                 dtmfBuff[10] = (byte) 0x20;
                 dtmfBuff[11] = (byte) 0x4D;

                // i counts the steps of the burst starting at 1; each case leaves next as
                // {continue flag, next step, sequence number}, and a flag of -1 ends the burst
                // without sending.
                int i = 1, next[];
                while (true) {
                    // The sequence is written before the case runs, so an increment inside a case
                    // appears from the next packet on: steps 1 to 4 all carry the starting seq.
                    dtmfBuff[2] = (byte) ((seq >> 8) & 0xFF);
                    dtmfBuff[3] = (byte) (seq & 0xFF);
                    // The digit is read again on every step, so a key pressed during a burst
                    // switches the remaining packets to the new digit's table.
                    switch (getDtmfDigit()) {
                        // For digit 0 the burst has 13 steps; the first event byte holds the
                        // digit, and bytes 14 and 15 grow from step to step.
                        case 0:
                            // Past the last step the flag is -1, so the loop ends before sending
                            // again.
                            if (i > 13) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            // Steps 1 to 3 send identical packets; from step 4 on, each step also
                            // advances seq.
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x60;
                                    break;
                                case 9:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x05;
                                    dtmfBuff[15] = (byte) 0x00;
                                    break;
                                case 10:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x05;
                                    dtmfBuff[15] = (byte) 0xA0;
                                    break;
                                // Step 11 advances seq and falls into the shared final contents,
                                // so steps 11 to 13 send the same bytes, with byte 13 set to 0x80
                                // where earlier steps had 0x00.
                                case 11:
                                    seq++;
                                case 12:
                                case 13:
                                    dtmfBuff[12] = (byte) 0x00;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x06;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        // Digit 1 has 11 steps, with the shared final contents on steps 9 to 11;
                        // the same layout with the digit's own byte values repeats for digits 2, 4
                        // and 5.
                        case 1:
                            if (i > 11) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x01;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x01;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x01;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x01;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x01;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x01;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x60;
                                    break;
                                case 9:
                                    seq++;
                                case 10:
                                case 11:
                                    dtmfBuff[12] = (byte) 0x01;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x05;
                                    dtmfBuff[15] = (byte) 0x00;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        case 2:
                            if (i > 11) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x02;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x02;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x02;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x02;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x02;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x02;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x60;
                                    break;
                                case 9:
                                    seq++;
                                case 10:
                                case 11:
                                    dtmfBuff[12] = (byte) 0x02;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0xB0;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        // Digit 3 has 12 steps and its final contents start at step 10.
                        case 3:
                            if (i > 12) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x03;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x03;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x03;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x03;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x03;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x03;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x05;
                                    dtmfBuff[15] = (byte) 0x00;
                                    break;
                                case 9:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x03;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x05;
                                    dtmfBuff[15] = (byte) 0x50;
                                    break;
                                case 10:
                                    seq++;
                                case 11:
                                case 12:
                                    dtmfBuff[12] = (byte) 0x03;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x05;
                                    dtmfBuff[15] = (byte) 0x00;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        case 4:
                            if (i > 11) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x04;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x04;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x04;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x04;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x04;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x04;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x60;
                                    break;
                                case 9:
                                    seq++;
                                case 10:
                                case 11:
                                    dtmfBuff[12] = (byte) 0x04;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x05;
                                    dtmfBuff[15] = (byte) 0x00;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        case 5:
                            if (i > 11) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x05;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x05;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x05;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x05;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x05;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x05;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x60;
                                    break;
                                case 9:
                                    seq++;
                                case 10:
                                case 11:
                                    dtmfBuff[12] = (byte) 0x05;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x05;
                                    dtmfBuff[15] = (byte) 0x00;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        // Digits 6 to 9 have 10 steps each, with the shared final contents on
                        // steps 8 to 10.
                        case 6:
                            if (i > 10) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x06;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x06;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x06;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x06;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x06;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                case 9:
                                case 10:
                                    dtmfBuff[12] = (byte) 0x06;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x10;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        case 7:
                            if (i > 10) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x07;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x07;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x07;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x07;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x07;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                case 9:
                                case 10:
                                    dtmfBuff[12] = (byte) 0x07;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x10;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        case 8:
                            if (i > 10) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x08;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x08;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x08;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x08;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x08;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                case 9:
                                case 10:
                                    dtmfBuff[12] = (byte) 0x08;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x60;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        case 9:
                            if (i > 10) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x09;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x09;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x09;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x09;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x09;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                case 9:
                                case 10:
                                    dtmfBuff[12] = (byte) 0x09;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x10;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        // '*' (10) and '#' (11) have 11 steps each, with their final contents on
                        // steps 9 to 11.
                        case 10:
                            if (i > 11) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x0A;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0A;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0A;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0A;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0A;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0A;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x60;
                                    break;
                                case 9:
                                    seq++;
                                case 10:
                                case 11:
                                    dtmfBuff[12] = (byte) 0x0A;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0xB0;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        case 11:
                            if (i > 11) {
                                next = new int[]{-1, i, seq};
                                break;
                            }
                            switch (i) {
                                case 1:
                                case 2:
                                case 3:
                                    dtmfBuff[12] = (byte) 0x0b;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0x40;
                                    break;
                                case 4:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0b;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x01;
                                    dtmfBuff[15] = (byte) 0xE0;
                                    break;
                                case 5:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0b;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x02;
                                    dtmfBuff[15] = (byte) 0x80;
                                    break;
                                case 6:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0b;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0x20;
                                    break;
                                case 7:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0b;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x03;
                                    dtmfBuff[15] = (byte) 0xC0;
                                    break;
                                case 8:
                                    seq++;
                                    dtmfBuff[12] = (byte) 0x0b;
                                    dtmfBuff[13] = (byte) 0x00;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0x60;
                                    break;
                                case 9:
                                    seq++;
                                case 10:
                                case 11:
                                    dtmfBuff[12] = (byte) 0x0b;
                                    dtmfBuff[13] = (byte) 0x80;
                                    dtmfBuff[14] = (byte) 0x04;
                                    dtmfBuff[15] = (byte) 0xB0;
                                    break;
                                default:
                                    next = new int[]{-1, i, seq};
                                    break;
                            }
                            next = new int[]{1, i + 1, seq};
                            break;
                        // Any other code, such as 17 from a letter key, sends nothing: the loop
                        // ends at once and the digit is cleared below.
                        default:
                            next = new int[]{-1, i, seq};
                            break;
                    }
                    // seq leaves the burst with all its increments, so the following media packets
                    // continue the same numbering.
                    i = next[1];
                    seq = next[2];
                    // Ends the burst either after the last step of a digit or for an unknown code;
                    // nothing is sent in that pass.
                    if (next[0] <= 0) {
                        break;
                    }

                    try {
                        // A send failure ends the burst early, but the digit is still cleared, so
                        // the key is not repeated.
                        sendPacket(rtpSocket, dtmfPacket);
                    } catch (Exception ex) {
                        break;
                    }
                }
                // Cleared after the burst so the same key is sent once; continue then starts a new
                // pass, where a pending duplicate resend happens before any new audio.
                setDtmfDigit(-1);
                continue;
            }
            // bufferByteCnt counts only payload bytes after the header; frameCount records how
            // many 10 ms frames this packet covers, for the timestamp.
            bufferByteCnt = 0;
            int frameCount = 0;
            frames:
            for (; frameCount < OUTGOING_FRAME_PER_PACKET; frameCount++) {
                // Checked per frame so a stop takes effect within one 10 ms read rather than at
                // the end of a packet.
                if (!running) {
                    break;
                }
                // Blocks until 80 samples are available, which paces the loop at the recording
                // rate; the samples are read even when a tone replaces them, so the recorder keeps
                // being drained.
                audioRecord.read(smlBuf, 0, 80);
                // Gain is applied only for values above 1, since 1 would leave the samples as they
                // are.
                if (SIPProvider.getConfig().terVoiceGain > 1) {
                    applyGain(smlBuf, SIPProvider.getConfig().terVoiceGain);
                }
                // Ring-back takes precedence over hold music; each source adds 10 bytes per frame,
                // as a full encoded frame does.
                if (provider.playingRingBackTone && rbtBuff != null) {
                    //Copy in rbt
                    System.arraycopy(rbtBuff, rbtByteCnt, sendBuff, bufferByteCnt + rtpHeaderLen, 10);
                    // The read offset moves in 10-byte steps and wraps to 0 after the last chunk:
                    // for a 100-byte tone, offsets 0, 10, ..., 90 are copied and 90 is followed by
                    // 0.
                    if (rbtByteCnt < rbtLength - 10) {
                        rbtByteCnt += 10;
                    } else {
                        rbtByteCnt = 0;
                    }
                    bufferByteCnt += 10;
                } 
                else if (provider.playingHoldMusic && holdMusicBuff != null) 
                {
                    //copy in hold music
                    System.arraycopy(holdMusicBuff, holdByteCnt, sendBuff, bufferByteCnt + rtpHeaderLen, 10);
                    // Same wrap-around as the ring-back tone, using the hold-music length.
                    if (holdByteCnt < holdMusicLength - 10) {
                        holdByteCnt += 10;
                    } else {
                        holdByteCnt = 0;
                    }
                    Log.i("dev is cool", "crnt = " + holdByteCnt + " length = " + holdMusicLength);
                    bufferByteCnt += 10;
                } else 
                {
                    // a frame shorter than a full voice frame ends the packet
                    switch (audioInterface.encode(smlBuf, sendBuff, bufferByteCnt + rtpHeaderLen)) {
                        // Zero bytes ends the packet at once; frameCount is increased here because
                        // a labelled break skips the loop's own increment, and the frame still
                        // counts for the timestamp.
                        case 0:
                            frameCount++;
                            break frames;

                        // Two bytes are kept and end the packet: with 3 frames per packet, returns
                        // of 10 then 2 give 12 payload bytes and a frameCount of 2.
                        case 2:
                            bufferByteCnt += 2;
                            frameCount++;
                            break frames;

                        // A full 10-byte frame lets the loop go on to the next frame of the same
                        // packet.
                        case 10:
                            bufferByteCnt += 10;
                            break;
                        default:
                            // Any other length would leave bufferByteCnt out of step with the
                            // bytes written, so the sender thread stops with an exception rather
                            // than send it.
                            throw new RuntimeException("Unknown value returned by "
                                    + "AudioInterface.encode");
                    }
                }
            }           //Make the RTP header correct
            // With a configured header, the sequence number goes after the payload; with the built
            // header it goes into the header itself.
            if (rtpHeaderEnabled) {

                // Low byte first, and both bytes count as payload, so the sent length, the
                // duplicates and bytesSent all include them.
                sendBuff[bufferByteCnt + rtpHeaderLen] = (byte) (seq & 0xff);
                sendBuff[bufferByteCnt + rtpHeaderLen + 1] = (byte) ((seq >> 8) & 0xff);
                bufferByteCnt += 2;
            } else {
                // The built header takes sequence and timestamp big-endian in bytes 2 to 3 and 4
                // to 7.
                sendBuff[2] = (byte) ((seq >> 8) & 0xFF);
                sendBuff[3] = (byte) (seq & 0xFF);
                sendBuff[4] = (byte) ((ts >> 24) & 0xFF);
                sendBuff[5] = (byte) ((ts >> 16) & 0xFF);
                sendBuff[6] = (byte) ((ts >> 8) & 0xFF);
                sendBuff[7] = (byte) (ts & 0xFF);
            }
            // One sequence step per media packet, regardless of how many frames it holds.
            seq++;
            // The timestamp moves by 80 per frame actually sent: 2 frames advance it by 160, and a
            // packet cut short after 1 frame by 80.
            ts += 80 * frameCount;
            // Tested only while the timer runs, once every secondCount packets, which is roughly
            // every half second of audio.
            if (timerOrigin > 0 && seq % secondCount == 0) // every half second
            {
                currentTime = System.currentTimeMillis();
                // Elapsed time is always measured from startTimer(); this check only suppresses
                // the update during the first half second.
                if (currentTime - startTime > 500) {
                    timeText.setLength(0);
                    elapsedMillis = (currentTime - startTime);

                    // Hours appear only past one hour and are not zero-padded: 3,725,000 ms gives
                    // "1:", leaving 125,000 ms.
                    if (elapsedMillis > 3600000) {
                        timeText.append(elapsedMillis / 3600000);
                        timeText.append(':');
                        elapsedMillis %= 3600000;
                    }

                    // Minutes are padded to two digits: 125,000 ms gives "02:", leaving 5,000 ms,
                    // which the seconds step turns into "05", for "1:02:05" in all.
                    if (elapsedMillis > 60000) {
                        if (elapsedMillis / 60000 < 10) {
                            timeText.append('0');
                        }
                        timeText.append(elapsedMillis / 60000);
                        timeText.append(':');
                        elapsedMillis %= 60000;
                    } else {
                        timeText.append("00:");
                    }

                    // Seconds are padded to two digits from the whole seconds that remain.
                    if (elapsedMillis / 1000 < 10) {
                        timeText.append('0');
                    }
                    timeText.append(elapsedMillis / 1000);

                    // Called on the sender thread, so the listener is responsible for handing the
                    // text to whatever thread displays it.
                    provider.getCallListener().updateDuration(timeText.toString());
                }
            }
            // Saved so the duplicate resends at the top of the next pass send the same kind of
            // packet as this one.
            lastMuted = muted;
            try {
                if (lastMuted) {
                    // The muted packet takes the length the media packet would have had, so packet
                    // sizes look the same whether muted or not.
                    mutedPacket.setLength(bufferByteCnt + rtpHeaderLen);
                    sendPacket(rtpSocket, mutedPacket);
                } else 
                {
                    // Header plus payload, including the appended sequence bytes when the
                    // configured header is used.
                    int len = bufferByteCnt + rtpHeaderLen;
                    // With the appended sequence, the last byte is its high byte, so this trims it
                    // and sends only the low byte.
                    if (SIPProvider.getConfig().useOneByteSequence != 0) {
                        len--;
                    }
                    // Shifts the packet right by one byte, moves the original byte 1 to the front,
                    // writes a length byte, pads to a random length and repeats the last two
                    // original bytes at the end.
                    if (SIPProvider.getConfig().randomOutgoingPacket) {
                    	// Index of the original second-to-last byte after the one-byte shift: for
                    	// a 32-byte packet tail is 31, and positions 31 and 32 then hold original
                    	// bytes 30 and 31.
                    	int tail = len - 1;
                        // The overlapping copy behaves as if through a temporary buffer, so every
                        // byte moves up by one without corruption.
                        System.arraycopy(sendBuff, 0, sendBuff, 1, len);
                        // Position 2 now holds a copy of the original byte 1, which is kept at the
                        // front before position 2 is overwritten.
                        sendBuff[0] = sendBuff[2];
                        // The stored value is the unshifted length minus 2, for example 30 for a
                        // 32-byte packet.
                        sendBuff[2] = (byte) ((len - 2) & 0xFF);
                        len++;
                        //add some more junk at the end
                        len += RandomUtil.nextInt() % (60 - len);
                        // repeat the last two payload bytes at the new end
                        sendBuff[len++] = sendBuff[tail];
                        // The appended pair repeats the last two bytes of the unshifted packet,
                        // after the random padding, which comes from whatever bytes sendBuff
                        // already held there.
                        sendBuff[len++] = sendBuff[tail+1];
                        // Indexes from the length byte written above: with 30 stored there,
                        // position 31 is set to zero.
                        sendBuff[sendBuff[2] + 1] = (byte) 0x00;
                        Log.i("dev", "randomoutgoingg send lenght "+len);
                    }
                    Log.i("dev", "sending xor lenght "+len);
                    // Every byte after the first is XORed with byte 0, which itself stays as it
                    // is, so running the same loop again restores the packet.
                    if (SIPProvider.getConfig().useXorRTP != 0) {
                        for (int k = 1; k < len; k++) {
                            sendBuff[k] = (byte) (sendBuff[0] ^ sendBuff[k]);
                        }
                    }
                    // Sets the length that goes on the wire, covering any trimming, shifting,
                    // padding and XOR done above.
                    mediaPacket.setLength(len);
                    sendPacket(rtpSocket, mediaPacket);
                 // A positive setting is the base length of an extra dummy datagram, sent when
                 // RandomUtil.nextInt() % 10 is below 2.
                 if (SIPProvider.getConfig().sendDummyBigFrame != 0) 
                 {
                     if (RandomUtil.nextInt() % 10 < 2) 
                     {
                         //send a dummy frame of random length
                         int dummyLen = SIPProvider.getConfig().sendDummyBigFrame + (RandomUtil.nextInt() % 200);
                         // The dummy packet switches to the provider's random data, so from here
                         // on it no longer shares the muted buffer.
                         dummyPacket.setData(provider.randomData.arr);
                         dummyPacket.setLength(dummyLen);                                   
                         Log.i("dev", "sending dummy len "+dummyLen);
                         sendPacket(rtpSocket, dummyPacket);
                     }
                 }
                }
            } catch (Exception e) {
                // A send failure skips the pacing sleep and starts the next pass; the loop keeps
                // going rather than ending the call.
                continue;
            }
           
            // Only when RandomUtil.sleepAble is false does the loop sleep here; otherwise its pace
            // comes from the blocking recorder reads alone.
            if (!sleepAble) 
            {   // avoid sending in bursts
                try {
                    // Sleeps half the audio time the packet covers: 2 frames are 20 ms of audio
                    // and give a 10 ms sleep, which still leaves the loop ahead of the recorder.
                    Thread.sleep(5 * frameCount);
                } catch (InterruptedException interruptedException) {
                }         
            }
            
        }

    }
}
