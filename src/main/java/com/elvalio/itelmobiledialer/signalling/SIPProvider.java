package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

/**
 * The state of a call that the media path shares with signalling.
 */
public class SIPProvider {

    /**
     * Static, so every provider and call shares one Config; changes made for one call carry over
     * to the next.
     */
    private static final Config config = new Config();

    /**
     * Payload bytes sent so far.
     */
    public long bytesSent = 0;
    /**
     * Where media goes.
     */
    public volatile InetSocketAddress remoteAddress;
    /**
     * Socket that media is sent from.
     */
    public volatile DatagramSocket rtpSocket;
    /**
     * RTP payload type of DTMF events, 96 or 101.
     */
    public volatile int dtmfPayloadType = 101;
    /**
     * When both flags are set, the ring-back tone is what gets sent.
     */
    public volatile boolean playingRingBackTone = false;
    public volatile boolean playingHoldMusic = false;
    /**
     * Random bytes that dummy frames are cut from.
     */
    public final ByteArray randomData = new ByteArray(new byte[1500]);
    private final Context context;
    private final CallListener callListener;

    /**
     * Class constructor; opens the RTP socket.
     *
     * @param aContext      The application's context
     * @param aCallListener Listener of the call screen
     * @throws SocketException if the RTP socket can't be opened
     */
    public SIPProvider(Context aContext, CallListener aCallListener) throws SocketException {
        context = aContext;
        callListener = aCallListener;
        // Bound to a free local port. Closing this socket also ends a sender's loop.
        rtpSocket = new DatagramSocket();
        // Filled once per provider; dummy frames are taken from the start of these bytes.
        new Random().nextBytes(randomData.arr);
    }

    /**
     * @return The configuration shared by all calls
     */
    public static Config getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    public CallListener getCallListener() {
        return callListener;
    }
}
