/*
 * Tests the media sender against a loopback peer socket. Each test builds a SIPProvider whose
 * remote address is the peer, starts a MediaSender, and reads the datagrams it sends with receive,
 * receiveUntil, drain and assertNoPacket. A Robolectric ShadowAudioRecord source set up by
 * feedMicrophone supplies microphone samples from a function of a running sample index. Config is
 * one static instance shared by every SIPProvider, so setUp saves its public fields and tearDown
 * restores them, keeping one test's settings out of the next. Voice payloads are checked by
 * decoding them with libjitsi's G.729 decoder and measuring the RMS.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.elvalio.itelmobiledialer.signalling.Config;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.jitsi.impl.neomedia.codec.audio.g729.JavaDecoder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import javax.media.Buffer;
import javax.media.Format;

/**
 * Drives MediaSender as the dialer does: through SIPProvider, reading what it sends on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSenderTest {

    /**
     * A 12-byte RTP header plus two G.729 frames of 10 bytes each, the default of two 10 ms frames
     * per packet.
     */
    private static final int VOICE_PACKET_LENGTH = 12 + 20;

    /**
     * The static Config that SIPProvider hands out; tests change its fields directly.
     */
    private final Config config = SIPProvider.getConfig();
    private final Map<Field, Object> savedConfig = new HashMap<>();
    /**
     * Durations reported through the CallListener; copy-on-write because reports may arrive on
     * another thread while the test thread reads the list.
     */
    private final List<String> durations = new CopyOnWriteArrayList<>();
    /**
     * The AudioRecord the shadow last handed a source to; volatile because the provider callback
     * that sets it may run off the test thread.
     */
    private volatile AudioRecord microphone;
    /**
     * Keeps counting across reads, so consecutive reads continue one waveform instead of
     * restarting it.
     */
    private int sampleIndex;
    private DatagramSocket peer;
    private SIPProvider provider;
    private MediaSender sender;

    @Before
    public void setUp() throws Exception {
        // getFields returns only public fields, which here covers every Config setting.
        for (Field field : Config.class.getFields()) {
            savedConfig.put(field, field.get(config));
        }
        peer = openPeer();
        provider = new SIPProvider(RuntimeEnvironment.getApplication(), durations::add);
        provider.remoteAddress = (InetSocketAddress) peer.getLocalSocketAddress();
        // Default input: a 400 Hz sine of amplitude 6000 at 8000 Hz, 20 samples per period.
        feedMicrophone(n -> (int) (6000 * Math.sin(n * 2 * Math.PI * 400 / 8000)));
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket first makes a sender still looping on sends fail, so stopSending
        // below can return.
        provider.rtpSocket.close(); // ends a sender that a failed test left in a loop
        if (sender != null) {
            sender.stopSending();
        }
        peer.close();
        for (Map.Entry<Field, Object> saved : savedConfig.entrySet()) {
            saved.getKey().set(config, saved.getValue());
        }
    }

    @Test
    public void sendsMicrophoneAsG729Rtp() throws Exception {
        startSender();
        // The first packet sets the base sequence and timestamp that the loop's packets are
        // checked against.
        byte[] first = receive();
        byte[] payloads = new byte[0];
        for (int k = 1; k <= 30; k++) {
            byte[] packet = receive();
            assertEquals(VOICE_PACKET_LENGTH, packet.length);
            // 0x80 is RTP version 2 with no padding, extension or CSRCs; 0x12 is payload type 18,
            // G.729, with the marker bit clear.
            assertArrayEquals(new byte[]{(byte) 0x80, 0x12}, Arrays.copyOf(packet, 2));
            // Bytes 8 to 11 are the SSRC, expected to hold the same fixed value in every packet.
            assertArrayEquals(new byte[]{0x19, 0x2E, 0x20, 0x4D}, Arrays.copyOfRange(packet, 8, 12));
            assertEquals(sequence(first) + k, sequence(packet));
            // Two frames of 80 samples per packet move the timestamp 160 per packet; after k = 3
            // packets it is 480 ahead.
            assertEquals(timestamp(first) + 160 * k, timestamp(packet));
            payloads = concat(payloads, Arrays.copyOfRange(packet, 12, packet.length));
        }
        // a 400 Hz tone of amplitude 6000 has an RMS of 4243; the decoder's state nears the encoder's
        double rms = decodedRms(payloads);
        // Wide bounds because G.729 is lossy; they still rule out silence and a tone far too loud.
        assertTrue("decoded RMS " + rms, rms > 2000 && rms < 6000);
        sender.stopSending();
        // 31 packets of 20 payload bytes were received, so at least 620 payload bytes must have
        // been counted.
        assertTrue(provider.bytesSent >= 20 * 31);
    }

    @Test
    public void pauseReleasesMicrophoneUntilWakeUp() throws Exception {
        startSender();
        receive();
        sender.pause();
        // Once the sender thread is blocked in a wait, the microphone must already be released.
        awaitWaiting();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        // Discards packets queued before the pause, so only a packet sent later can fail
        // assertNoPacket.
        drain();
        assertNoPacket();

        sender.wakeUp();
        assertEquals(VOICE_PACKET_LENGTH, receive().length);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.getRecordingState());

        // A pause followed at once by wakeUp must not leave the thread waiting; voice keeps
        // flowing without another wakeUp.
        sender.pause();
        sender.wakeUp(); // before the thread waits
        for (int k = 0; k < 20; k++) {
            assertEquals(VOICE_PACKET_LENGTH, receive().length);
        }
    }

    @Test
    public void stopSendingEndsThreadAndReleasesMicrophone() throws Exception {
        startSender();
        receive();
        // Kept before stopping because the feedMicrophone callback replaces this field for each
        // new recorder.
        AudioRecord recording = microphone;
        sender.stopSending();
        // The test expects the thread to have ended by the time stopSending returns, with no join.
        assertFalse(sender.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recording.getState());
        drain();
        assertNoPacket();
    }

    @Test
    public void pressKeySendsDtmfEventsThenVoice() throws Exception {
        startSender();
        receive();
        // With payload type 96, '#' goes out as event 11 in 11 packets; with 101, '0' as event 0
        // in 13. 0xE0 and 0xE5 are those types with the marker bit set.
        provider.dtmfPayloadType = 96;
        assertDtmfEvent('#', 0xE0, 11, 11);
        provider.dtmfPayloadType = 101;
        assertDtmfEvent('0', 0xE5, 0, 13);
    }

    @Test
    public void pressKeyOfNoKeySendsNoEvent() throws Exception {
        startSender();
        receive();
        // 'A' maps to no key here: only voice packets follow, and the sender still stops normally.
        sender.pressKey('A');
        for (int k = 0; k < 20; k++) {
            assertEquals(VOICE_PACKET_LENGTH, receive().length);
        }
        sender.stopSending();
        assertFalse(sender.isAlive());
    }

    @Test
    public void updateRemoteAddressRedirectsPackets() throws Exception {
        startSender();
        receive();
        DatagramSocket newPeer = openPeer();
        try {
            // Port 0 as destination makes sends fail; the sender has to keep running through those
            // failures.
            provider.remoteAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            sender.updateRemoteAddress(); // sends fail for a while
            Thread.sleep(100);
            provider.remoteAddress = (InetSocketAddress) newPeer.getLocalSocketAddress();
            sender.updateRemoteAddress();
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            newPeer.receive(packet);
            assertEquals(VOICE_PACKET_LENGTH, packet.getLength());
        } finally {
            newPeer.close();
        }
    }

    @Test
    public void muteSendsZerosOfVoiceLengthUntilUnmute() throws Exception {
        startSender();
        receive();
        sender.mute();
        // Muted packets are all zeros, so byte 0 is no longer 0x80; receiveUntil skips voice sent
        // before mute took effect.
        assertMutedPackets();
        sender.unmute();
        // After unmute, the first packet starting with 0x80 again must be a whole voice packet.
        assertEquals(VOICE_PACKET_LENGTH, receiveUntil(p -> p[0] == (byte) 0x80).length);
    }

    @Test
    public void muteWithDuplicatesSendsNoVoice() throws Exception {
        config.duplicateOutgoingPacket = 1;
        startSender();
        receive();
        sender.mute();
        assertMutedPackets();
        receive(); // one more, so that unmute() can fall between a packet and its duplicate
        sender.unmute();
        byte[] voice = receiveUntil(p -> p[0] == (byte) 0x80);
        // The voice packet and the packet after it share a sequence, so a voice packet is never
        // followed by a zero copy as its duplicate.
        assertEquals(sequence(voice), sequence(receive()));
    }

    @Test
    public void startTimerReportsDurationUntilReset() throws Exception {
        startSender();
        sender.startTimer();
        long deadline = System.currentTimeMillis() + 4000;
        // Polls for up to 4 s for the one-second report.
        while (!durations.contains("00:01") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(durations.toString(), durations.contains("00:01"));
        // In under two seconds only 00:00 and 00:01 may appear, in mm:ss form.
        assertTrue(durations.toString(), durations.stream().allMatch(d -> d.matches("00:0[01]")));
        sender.resetTimer();
        // Lets reports already under way arrive before clearing; none may follow within the next
        // second.
        Thread.sleep(100);
        durations.clear();
        Thread.sleep(1000);
        assertEquals(List.of(), durations);
    }

    @Test
    public void ringBackToneSendsItsFramesInALoop() throws Exception {
        // With both flags set, the ring-back tone is expected rather than hold music.
        provider.playingRingBackTone = true;
        provider.playingHoldMusic = true;
        assertPayloadLoops("rbt.g729");
    }

    @Test
    public void holdMusicSendsItsFramesInALoop() throws Exception {
        provider.playingHoldMusic = true;
        assertPayloadLoops("hold_music.g729");
    }

    @Test
    public void voiceGainAmplifiesMicrophone() throws Exception {
        // A tone of amplitude 1000 times 8 peaks at 8000, well inside the 16-bit range, so no
        // sample may clip.
        config.terVoiceGain = 8;
        feedMicrophone(n -> (int) (1000 * Math.sin(n * 2 * Math.PI * 400 / 8000)));
        // clipCount is static and shared across senders, so only its change during this test is
        // compared.
        int clipsBefore = MediaSender.clipCount;
        startSender();
        receive();
        byte[] payloads = new byte[0];
        for (int k = 0; k < 30; k++) {
            payloads = concat(payloads, Arrays.copyOfRange(receive(), 12, VOICE_PACKET_LENGTH));
        }
        // unamplified, the tone's RMS is 707; eight times it, 5657
        double rms = decodedRms(payloads);
        assertTrue("decoded RMS " + rms, rms > 2000);
        sender.stopSending();
        assertEquals(clipsBefore, MediaSender.clipCount);
    }

    @Test
    public void voiceGainClipsOnlySamplesPastTheLimits() throws Exception {
        config.terVoiceGain = 3;
        // 32767 / 3 = 10922 and -32768 / 3 = -10922 are the last samples amplified
        int[] samples = {10922, 10923, -10922, -10923};
        // Times 3 these give 32766, 32769, -32766 and -32769, so only the second and fourth of
        // every four exceed the 16-bit range.
        feedMicrophone(n -> samples[n % 4]);
        int clipsBefore = MediaSender.clipCount;
        startSender();
        receive();
        sender.stopSending();
        int clips = MediaSender.clipCount - clipsBefore;
        // Half of each 80-sample frame clips, 40 per frame, so whole frames give a positive
        // multiple of 40.
        assertTrue("clips " + clips, clips > 0 && clips % 40 == 0);
    }

    @Test
    public void configuredHeaderReplacesRtpHeader() throws Exception {
        byte[] header = {0x7A, 0x7B, 0x7C};
        config.RTP_HEADER = new ByteArray(header);
        startSender();
        byte[] first = receive();
        for (int k = 0; k < 3; k++) {
            byte[] packet = k == 0 ? first : receive();
            // Header, then the 20 payload bytes, then a two-byte sequence starting at 1, low byte
            // first.
            assertEquals(header.length + 20 + 2, packet.length);
            assertArrayEquals(header, Arrays.copyOf(packet, header.length));
            int seq = (packet[packet.length - 2] & 0xFF) | (packet[packet.length - 1] & 0xFF) << 8;
            assertEquals(1 + k, seq);
        }
        // Switched mid-stream: the first packet one byte shorter carries a one-byte sequence,
        // which then rises by 1 modulo 256.
        config.useOneByteSequence = 1;
        byte[] packet = receiveUntil(p -> p.length == header.length + 20 + 1);
        byte[] next = receive();
        assertArrayEquals(header, Arrays.copyOf(next, header.length));
        assertEquals((packet[packet.length - 1] + 1) & 0xFF, next[next.length - 1] & 0xFF);
    }

    @Test
    public void duplicateOutgoingPacketRepeatsEachPacket() throws Exception {
        // Each packet goes out three times, the original plus two duplicates, all with the same
        // sequence.
        config.duplicateOutgoingPacket = 2;
        startSender();
        for (int seq = 1; seq <= 3; seq++) {
            for (int copy = 0; copy < 3; copy++) {
                assertEquals(seq, sequence(receive()));
            }
        }
    }

    @Test
    public void randomOutgoingPacketShiftsAndPads() throws Exception {
        // Expected layout: the first two RTP bytes swapped, byte 2 holding 30 (the RTP length
        // minus 2), bytes 3 and 4 the sequence, byte 31 zero, and padding to 35..61 bytes whose
        // last byte equals byte 32.
        config.randomOutgoingPacket = true;
        startSender();
        for (int k = 0; k < 5; k++) {
            byte[] packet = receive();
            if (k == 0) {
                assertArrayEquals(new byte[]{0x12, (byte) 0x80}, Arrays.copyOf(packet, 2));
            }
            assertEquals(VOICE_PACKET_LENGTH - 2, packet[2]);
            assertEquals(1 + k, (packet[3] & 0xFF) << 8 | (packet[4] & 0xFF));
            assertTrue("length " + packet.length, packet.length >= 35 && packet.length < 62);
            assertEquals(0, packet[VOICE_PACKET_LENGTH - 1]);
            assertEquals(packet[VOICE_PACKET_LENGTH], packet[packet.length - 1]);
        }
    }

    @Test
    public void xorRtpXorsWithFirstByte() throws Exception {
        // Byte 0 stays 0x80 and later header bytes are XORed with it, so XORing back recovers 0x12
        // and the sequence.
        config.useXorRTP = 1;
        startSender();
        for (int k = 0; k < 5; k++) {
            byte[] packet = receive();
            assertEquals(VOICE_PACKET_LENGTH, packet.length);
            assertEquals((byte) 0x80, packet[0]);
            if (k == 0) {
                assertEquals(0x12, packet[1] ^ packet[0]);
            }
            assertEquals(1 + k, ((packet[2] ^ packet[0]) & 0xFF) << 8 | ((packet[3] ^ packet[0]) & 0xFF));
        }
    }

    @Test
    public void sendDummyBigFrameSendsRandomDataNowAndThen() throws Exception {
        // A dummy frame is a 300 to 499 byte prefix of provider.randomData; voice packets resume
        // after it.
        config.sendDummyBigFrame = 300;
        startSender();
        byte[] packet = receiveUntil(p -> p.length != VOICE_PACKET_LENGTH);
        assertTrue("length " + packet.length, packet.length >= 300 && packet.length < 500);
        assertArrayEquals(Arrays.copyOf(provider.randomData.arr, packet.length), packet);
        assertEquals(VOICE_PACKET_LENGTH, receiveUntil(p -> p[0] == (byte) 0x80).length);
    }

    private void assertDtmfEvent(char key, int payloadType, int event, int packets) throws IOException {
        sender.pressKey(key);
        // Event packets are 16 bytes, the header and a 4-byte event: byte 12 is the event code,
        // and the top bit of byte 13 is the end bit, set on only the last three.
        byte[] packet = receiveUntil(p -> p.length == 16);
        for (int k = 1; k <= packets; k++) {
            assertEquals(16, packet.length);
            assertEquals((byte) payloadType, packet[1]);
            assertEquals(event, packet[12]);
            assertEquals("end bit of packet " + k, k > packets - 3, (packet[13] & 0x80) != 0);
            packet = receive();
        }
        // The packet right after the events must be voice with payload type 18 again.
        assertEquals(VOICE_PACKET_LENGTH, packet.length);
        assertEquals(0x12, packet[1]);
    }

    private void assertMutedPackets() throws IOException {
        // Skips voice packets until the first muted one, then expects ten in a row to be all
        // zeros.
        byte[] packet = receiveUntil(p -> p[0] != (byte) 0x80);
        for (int k = 0; k < 10; k++) {
            assertArrayEquals(new byte[VOICE_PACKET_LENGTH], packet);
            packet = receive();
        }
    }

    /**
     * Byte i of packet k must be asset byte (20k + i) mod length, so the asset plays from its
     * start and wraps around at its end.
     */
    private void assertPayloadLoops(String asset) throws Exception {
        byte[] frames;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            frames = in.readAllBytes();
        }
        startSender();
        for (int k = 0; k < 6; k++) {
            byte[] payload = Arrays.copyOfRange(receive(), 12, VOICE_PACKET_LENGTH);
            for (int i = 0; i < payload.length; i++) {
                assertEquals("byte " + i + " of packet " + k, frames[(20 * k + i) % frames.length], payload[i]);
            }
        }
    }

    private byte[] receiveUntil(Predicate<byte[]> wanted) throws IOException {
        // Bounded at 100 packets so a packet that never comes fails instead of spinning.
        for (int k = 0; k < 100; k++) {
            byte[] packet = receive();
            if (wanted.test(packet)) {
                return packet;
            }
        }
        throw new AssertionError("no such packet among 100");
    }

    private void startSender() {
        sender = new MediaSender(provider);
        // Each test wakes the sender right after constructing it.
        sender.wakeUp();
    }

    private void awaitWaiting() throws InterruptedException {
        // Busy-waits in 5 ms steps until the sender thread is blocked in an untimed wait.
        while (sender.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
    }

    private void feedMicrophone(IntUnaryOperator sampleAt) {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) sampleAt.applyAsInt(sampleIndex++);
                }
                return sizeInShorts;
            }
        };
        // Called for each AudioRecord the shadow creates; records it so tests can inspect the live
        // recorder's state.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return source;
        });
    }

    private static DatagramSocket openPeer() throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A 3 s timeout makes a silent sender fail the test instead of hanging it.
        socket.setSoTimeout(3000);
        return socket;
    }

    private byte[] receive() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        // Trims to the received length, since the 2048-byte buffer is larger than any packet.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private void drain() throws IOException {
        // The shorter timeout stays in force for the rest of the test.
        peer.setSoTimeout(100);
        try {
            while (true) {
                receive();
            }
        } catch (SocketTimeoutException e) {
            // nothing more queued
        }
    }

    private void assertNoPacket() throws IOException {
        peer.setSoTimeout(300);
        try {
            byte[] packet = receive();
            throw new AssertionError("a packet of " + packet.length + " bytes arrived");
        } catch (SocketTimeoutException e) {
            // none, as expected
        }
    }

    private static int sequence(byte[] packet) {
        // RTP sequence: bytes 2 and 3, big endian.
        return (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF);
    }

    private static long timestamp(byte[] packet) {
        // 0xFFL keeps a top byte of 0x80 or more from turning the value negative when shifted by
        // 24.
        return (packet[4] & 0xFFL) << 24 | (packet[5] & 0xFF) << 16 | (packet[6] & 0xFF) << 8 | (packet[7] & 0xFF);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /**
     * Decodes G.729 frames with libjitsi's decoder; the RMS of the second half of what comes out.
     */
    private static double decodedRms(byte[] g729) throws Exception {
        JavaDecoder decoder = new JavaDecoder();
        Format format = decoder.getSupportedInputFormats()[0];
        decoder.setInputFormat(format);
        decoder.setOutputFormat(decoder.getSupportedOutputFormats(format)[0]);
        decoder.open();
        double sum = 0;
        int count = 0;
        // Splits the input into 10-byte frames; 30 packets give 600 bytes, so 60 frames.
        for (int frame = 0; frame < g729.length / 10; frame++) {
            Buffer in = new Buffer();
            in.setData(Arrays.copyOfRange(g729, 10 * frame, 10 * frame + 10));
            in.setLength(10);
            in.setFormat(format);
            Buffer out = new Buffer();
            decoder.process(in, out);
            byte[] pcm = (byte[]) out.getData();
            // Measures only frames from the second half on, 30 to 59 in that example, while the
            // decoder's state converges.
            for (int i = 0; frame >= g729.length / 20 && i < out.getLength(); i += 2) {
                // Little-endian 16-bit samples; the high byte is left signed so the sign carries
                // into the sample.
                short sample = (short) ((pcm[out.getOffset() + i] & 0xFF) | pcm[out.getOffset() + i + 1] << 8);
                sum += sample * (double) sample;
                count++;
            }
        }
        return Math.sqrt(sum / count);
    }
}
