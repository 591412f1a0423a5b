package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Example: the dialer's part, with Robolectric as the host. Sends a call to a socket of its own for
 * about two seconds, presses a key, and prints what arrives. No test; it asserts nothing.
 * Run: mvn -q test -Dtest=MediaSenderExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSenderExample {

    @Test
    public void sendCall() throws Exception {
        // Port 0 lets the system pick a free loopback port; the socket is closed when the block
        // ends.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            SIPProvider provider = new SIPProvider(RuntimeEnvironment.getApplication(),
                    duration -> System.out.println("call duration " + duration));
            provider.remoteAddress = (InetSocketAddress) peer.getLocalSocketAddress();
            MediaSender sender = new MediaSender(provider);
            sender.wakeUp();
            sender.startTimer();

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            long end = System.currentTimeMillis() + 2000;
            for (int count = 1; System.currentTimeMillis() < end; count++) {
                // No timeout is set, so if the sender stops sending, this blocks past the two
                // seconds.
                peer.receive(packet);
                byte[] data = packet.getData();
                // RTP fields are big-endian; masking stops sign extension, and 0xFFL keeps
                // timestamps of 2^31 and above positive.
                System.out.printf("%d bytes, payload type %d, sequence %d, timestamp %d%n",
                        packet.getLength(), data[1] & 0x7F, (data[2] & 0xFF) << 8 | (data[3] & 0xFF),
                        (data[4] & 0xFFL) << 24 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | (data[7] & 0xFF));
                if (count == 20) {
                    System.out.println("pressing 5");
                    sender.pressKey('5');
                }
            }
            sender.stopSending();
            // Closed only after stopSending(), so the sender is not cut off while still sending.
            provider.rtpSocket.close();
            System.out.println(provider.bytesSent + " payload bytes sent");
        }
    }
}
