/*
 * Builds a known PCM tone, encodes it to Ogg Speex with JSpeex, and checks that OggDecoder returns
 * PCM of the same length that is clearly not silent. It also checks that input which is not Ogg
 * decodes to an empty array.
 */
package com.quavador.dui.dds.nodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xiph.speex.spi.Pcm2SpeexAudioInputStream;
import org.xiph.speex.spi.SpeexEncoding;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OggDecoderTest {

    @Test
    public void decodesOggSpeexToPcm() throws Exception {
        // one second of a 440 Hz tone, 16 kHz mono 16-bit, encoded to Ogg Speex by JSpeex
        byte[] pcm = new byte[32000];
        // 16000 samples at 16 kHz make one second, and a peak of 8000 stays well inside the 16-bit
        // range.
        for (int i = 0; i < 16000; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Samples are stored little-endian, low byte first, to match the false big-endian flag
            // of the AudioFormat below.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm),
                new AudioFormat(16000, 16, 1, true, false), 16000);
        byte[] ogg = new Pcm2SpeexAudioInputStream(in, new AudioFormat(SpeexEncoding.SPEEX_Q5, 16000,
                -1, 1, -1, -1, false), AudioSystem.NOT_SPECIFIED).readAllBytes();

        byte[] out = OggDecoder.getInstance().decode(new ByteArrayInputStream(ogg));
        assertEquals(pcm.length, out.length);
        long energy = 0;
        for (int i = 0; i < out.length; i += 2) {
            // Rebuilds each signed sample. The low byte is masked so it stays unsigned, and the
            // high byte keeps its sign.
            energy += Math.abs((short) ((out[i] & 0xff) | (out[i + 1] << 8)));
        }
        // The mean absolute value of a sine with peak 8000 is about 2/π·8000 ≈ 5093. A threshold
        // of 1000 leaves room for lossy coding but rejects silence.
        assertTrue("a tone, not silence", energy / 16000 > 1000);

        // Raw PCM passed in as if it were Ogg yields no output rather than an exception.
        assertEquals(0, OggDecoder.getInstance().decode(new ByteArrayInputStream(pcm)).length);
    }
}
