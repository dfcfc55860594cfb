// Stand-in for the audio converter library (cafe.adriel.androidaudioconverter, not served), which
// converts with FFmpeg on the device: convert() encodes the WAV file to an MP3 beside it through
// jump3r (a pure-Java LAME) off the caller's thread, and reports onSuccess with the MP3, or
// onFailure for a missing or non-WAV file, on the main thread.
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AndroidAudioConverter {

    private File file;
    private AudioFormat format;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    /**
     * The context is ignored here, whereas the library keeps it so that it can run FFmpeg.
     */
    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File file) {
        this.file = file;
        return this;
    }

    public AndroidAudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Unlike the library's convert(), this one does not check that the FFmpeg load step ran first,
     * so it never fails for that reason.
     */
    public void convert() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final File mp3 = encode();
                main.post(() -> callback.onSuccess(mp3));
            } catch (final Exception e) {
                main.post(() -> callback.onFailure(e));
            }
        }, "audio-converter").start();
    }

    private File encode() throws Exception {
        if (file == null || !file.isFile()) {
            throw new IOException("File not exists: " + file);
        }
        if (AudioSystem.getAudioFileFormat(file).getType() != AudioFileFormat.Type.WAVE) {
            throw new IOException("not a WAV file: " + file);
        }
        File out = new File(file.getParent(), file.getName().replaceAll("\\.[^.]*$", "") + "."
                + format.name().toLowerCase());
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(file);
             OutputStream os = new FileOutputStream(out)) {
            LameEncoder encoder = new LameEncoder(wav.getFormat(), LameEncoder.BITRATE_AUTO,
                    LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int n;
            while ((n = wav.readNBytes(pcm, 0, pcm.length)) > 0) {
                os.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
            }
            os.write(mp3, 0, encoder.encodeFinish(mp3));
            encoder.close();
        }
        return out;
    }
}
