// The Unity host example: it does the Unity player's part and no more. It builds an Activity, sets
// UnityPlayer.currentActivity, runs a calls file line by line on the main thread while keeping the
// main looper running, and prints every UnitySendMessage (through the UnityPlayer stand-in).
//   mvn -q test -Dtest=UnityHost -Dcalls=example/pay.calls
// Calls file, one per line (# comments):
//   files <dir>   copies the folder's files into the activity's external files dir
//   mic <wav>     the microphone plays that 16 kHz mono 16-bit WAV, then silence
//   wait <ms>     runs the main looper for that long
//   <class> <method> [args]   a public static method, or the method of <class>.GetInstance()
package example;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /** 16 kHz mono 16-bit */
    static final int BYTES_PER_SECOND = 32000;

    @Test
    public void run() throws Exception {
        // JUnit passes no program arguments, so the calls file comes from a system property. Blank
        // lines and lines starting with # are skipped.
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("give the calls file: -Dcalls=example/<file>.calls");
        }
        // This must come first, because call reads UnityPlayer.currentActivity, which start sets.
        start();
        for (String line : Files.readAllLines(new File(calls).toPath())) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                call(line);
            }
        }
    }

    /**
     * What the Unity player has before the game's first call: its activity, a microphone that
     * plays silence, media that a device could play and free storage.
     */
    public static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        mic(null);
        // a device has free internal storage (4 GiB of 4 KiB blocks) and mounted external storage
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = String.valueOf((Object) ReflectionHelpers.getField(source, "dataSource"));
            long bytes = new File(path).length();
            // The duration in ms is the file size at 32000 bytes a second, with a floor of 1 ms.
            // For example, a 64000-byte file plays for 2000 ms. Header bytes are counted too.
            return new ShadowMediaPlayer.MediaInfo((int) Math.max(1, bytes * 1000 / BYTES_PER_SECOND), 0);
        });
        return activity;
    }

    public static void call(String line) throws Exception {
        List<String> words = split(line);
        String verb = words.get(0);
        Activity activity = UnityPlayer.currentActivity;
        if (verb.equals("files")) {
            File to = activity.getExternalFilesDir(null);
            // A path that is not a folder makes listFiles return null, and this loop then throws
            // NullPointerException.
            for (File f : new File(words.get(1)).listFiles()) {
                if (f.isFile()) {
                    Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } else if (verb.equals("mic")) {
            mic(new File(words.get(1)));
        } else if (verb.equals("wait")) {
            waitMs(Long.parseLong(words.get(1)));
        } else {
            // words.get(1) throws when a line names a class but no method. Idling after each call
            // runs what the call posted to the main looper before the next line.
            invoke(Class.forName(verb), words.get(1), words.subList(2, words.size()));
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the main looper for ms of real time, as Unity's main thread would.
     */
    public static void waitMs(long ms) throws InterruptedException {
        // Real time and looper time advance together in 10 ms steps. The last idle runs whatever
        // is due at the end, so "wait 0" still idles once.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The microphone plays the WAV's samples (after its 44-byte header), then silence, in real time.
     */
    public static void mic(File wav) {
        byte[] pcm;
        try {
            // A null file gives 44 zero bytes, all of them header, so the samples are empty and
            // the microphone plays only silence. A file shorter than 44 bytes also gives no
            // samples.
            byte[] data = wav == null ? new byte[44] : Files.readAllBytes(wav.toPath());
            pcm = Arrays.copyOfRange(data, Math.min(44, data.length), data.length);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        // Robolectric asks the provider on every read: one source a recording
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            long started;
            long read;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                // The clock of a recording starts at its first read, not when it is created.
                if (started == 0) {
                    started = System.currentTimeMillis();
                }
                // while nobody reads the microphone goes on playing
                long behind = (System.currentTimeMillis() - started) * BYTES_PER_SECOND / 1000 - read;
                if (behind > BYTES_PER_SECOND / 5) {
                    read += behind & ~1;
                }
                // Each read returns when its last byte is due. A 3200-byte read at position 0 ends
                // 100 ms after started.
                long due = started + (read + size) * 1000 / BYTES_PER_SECOND;
                long sleep = due - System.currentTimeMillis();
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                for (int i = 0; i < size; i++) {
                    long at = read + i;
                    // Past the end of the samples the microphone gives zeros. The bound check
                    // keeps the int cast in range.
                    audioData[offset + i] = at < pcm.length ? pcm[(int) at] : 0;
                }
                read += size;
                return size;
            }
        }));
    }

    /**
     * The first public method with this name and argument count is taken. Overloads with the same
     * count are picked in getMethods order. Instance methods run on the object returned by the
     * class's static GetInstance().
     */
    static Object invoke(Class<?> cls, String name, List<String> args) throws Exception {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(m.getParameterTypes()[i], args.get(i));
                }
                Object target = Modifier.isStatic(m.getModifiers()) ? null
                        : cls.getMethod("GetInstance").invoke(null);
                return m.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + " with " + args.size() + " args");
    }

    /**
     * Only int, float and boolean are parsed. Every other parameter type gets the raw string. Bad
     * numbers throw NumberFormatException. Any text other than "true" (case ignored) becomes
     * false.
     */
    static Object convert(Class<?> type, String s) {
        if (type == int.class) {
            return Integer.parseInt(s);
        } else if (type == float.class) {
            return Float.parseFloat(s);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(s);
        }
        return s;
    }

    /**
     * Splits on spaces; double quotes keep spaces.
     */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        // A quoted "" gives an empty word. Quotes cannot be escaped inside a quoted word.
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }
}
