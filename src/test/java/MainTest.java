/*
 * Runs Main.main on MML text, then checks the mml.wav files that playback leaves in the working
 * folder, one per sounding note, for duration and pitch. Each check first deletes old files, so
 * tests share that folder as state and must run one at a time.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * Plays tunes on the sound-card stand-in, stubs/asound.conf, and reads back the WAV file that
 * each note leaves in the working folder.
 */
public class MainTest {

    @Test
    public void playsEachNoteOfATune() throws Exception {
        // At t120 a quarter note lasts 500 ms, so l8 gives 250 ms and a dotted eighth 375 ms; the
        // long run of < holds the octave at 0, near 16 Hz.
        assertPlays("t120 o4 l8 c d. e- r f#4 > c <<<<<< c O5 xyz g",
                250, 262, 375, 294, 250, 311, 500, 370, 250, 523, 250, 16, 250, 24);
    }

    @Test
    public void accidentalsRaiseOrLowerBySemitone() throws Exception {
        assertPlays("t120 l8 o4 a a# a+ a-", 250, 440, 250, 466, 250, 466, 250, 415);
    }

    @Test
    public void explicitAndDottedLengthsOverrideTheDefault() throws Exception {
        // a8.. lasts 250 + 125 + 62.5 ms, about 437 ms.
        assertPlays("t120 o4 l4 a a8 a. a8..", 500, 440, 250, 440, 750, 440, 437, 440);
    }

    @Test
    public void octaveShiftsStayWithinZeroAndNine() throws Exception {
        assertPlays("t120 l8 o2 a > a < < a o0 < > a o9 > < c",
                250, 110, 250, 220, 250, 55, 250, 55, 250, 4186);
    }

    @Test
    public void restsAndUnknownTextPlayNothing() throws Exception {
        assertPlays("t120 o4 l8 r4 O2 L1 T60 xyz a r", 250, 440);
    }

    @Test
    public void tempoSetsTheLengths() throws Exception {
        assertPlays("t60 o4 l4 a t240 a", 1000, 440, 250, 440);
    }

    /** Expects one note per pair of length in ms and pitch in Hz, pitches within 3%. */
    private static void assertPlays(String mml, int... msAndHz) throws Exception {
        // Clears files from earlier runs so that the count below covers only this tune.
        File[] files = new File(".").listFiles((dir, name) -> name.startsWith("mml.wav"));
        for (File file : files) {
            file.delete();
        }
        Main.main(mml.split(" "));
        files = new File(".").listFiles((dir, name) -> name.startsWith("mml.wav"));
        // Name order is taken to be play order.
        Arrays.sort(files);
        assertEquals(msAndHz.length / 2, files.length);
        for (int i = 0; i < files.length; i++) {
            AudioInputStream in = AudioSystem.getAudioInputStream(files[i]);
            float rate = in.getFormat().getFrameRate();
            byte[] data = in.readAllBytes();
            in.close();
            int first = -1, last = -1, rises = 0;
            // Counts rising zero crossings in the little-endian 16-bit samples and keeps the byte
            // offsets of the first and last.
            for (int j = 2; j < data.length; j += 2) {
                int before = (short) ((data[j - 1] << 8) | (data[j - 2] & 0xff));
                int now = (short) ((data[j + 1] << 8) | (data[j] & 0xff));
                if (before < 0 && now >= 0) {
                    first = first < 0 ? j : first;
                    last = j;
                    rises++;
                }
            }
            int hz = msAndHz[2 * i + 1];
            // Half the byte count gives the frames, so 22050 bytes at 44100 Hz is 250 ms, allowed
            // ±1 ms.
            assertEquals(files[i].getName(), msAndHz[2 * i], data.length / 2 * 1000 / rate, 1);
            // The rises − 1 whole cycles span (last − first)/2 frames, so 111 rises over 22000
            // bytes at 44100 Hz give 88200 × 110 / 22000 = 441 Hz.
            assertEquals(files[i].getName(), hz, rate * 2 * (rises - 1) / (last - first), hz * 0.03);
        }
    }
}
