// Stand-in for the Speex decoder library's com.gauss.speex.encode.b (not served), which OggDecoder
// uses: a(InputStream) decodes an Ogg Speex stream to 16-bit little-endian PCM, handing on to JSpeex
// (Debian's libjspeex-java). A stream that is not Ogg Speex gives an empty array.
package com.gauss.speex.encode;

import org.xiph.speex.spi.Speex2PcmAudioInputStream;
import org.xiph.speex.spi.SpeexAudioFileReader;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class b {

    public byte[] a(InputStream in) throws IOException {
        AudioInputStream speex;
        try {
            speex = new SpeexAudioFileReader().getAudioInputStream(in);
        } catch (UnsupportedAudioFileException e) {
            return new byte[0];
        }
        AudioFormat f = speex.getFormat();
        AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
        return new Speex2PcmAudioInputStream(speex, pcm, AudioSystem.NOT_SPECIFIED).readAllBytes();
    }
}
