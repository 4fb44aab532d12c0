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
        assertPlays("t120 o4 l8 c d. e- r f#4 > c <<<<<< c O5 xyz g",
                208, 523, 312, 587, 208, 622, 416, 740, 208, 1047, 208, 33, 208, 49);
    }

    @Test
    public void accidentalsRaiseOrLowerBySemitone() throws Exception {
        assertPlays("t120 l8 o4 a a# a+ a-", 208, 880, 208, 932, 208, 932, 208, 831);
    }

    @Test
    public void explicitAndDottedLengthsOverrideTheDefault() throws Exception {
        assertPlays("t120 o4 l4 a a8 a. a8..", 416, 880, 208, 880, 624, 880, 364, 880);
    }

    @Test
    public void octaveShiftsStayWithinZeroAndNine() throws Exception {
        assertPlays("t120 l8 o2 a > a < < a o0 < > a o9 > < c",
                208, 220, 208, 440, 208, 110, 208, 110, 208, 8372);
    }

    @Test
    public void restsAndUnknownTextPlayNothing() throws Exception {
        assertPlays("t120 o4 l8 r4 O2 L1 T60 xyz a r", 208, 880);
    }

    @Test
    public void tempoSetsTheLengths() throws Exception {
        assertPlays("t60 o4 l4 a t240 a", 833, 880, 208, 880);
    }

    /** Expects one note per pair of length in ms and pitch in Hz, pitches within 3%. */
    private static void assertPlays(String mml, int... msAndHz) throws Exception {
        File[] files = new File(".").listFiles((dir, name) -> name.startsWith("mml.wav"));
        for (File file : files) {
            file.delete();
        }
        Main.main(mml.split(" "));
        files = new File(".").listFiles((dir, name) -> name.startsWith("mml.wav"));
        Arrays.sort(files);
        assertEquals(msAndHz.length / 2, files.length);
        for (int i = 0; i < files.length; i++) {
            AudioInputStream in = AudioSystem.getAudioInputStream(files[i]);
            float rate = in.getFormat().getFrameRate();
            byte[] data = in.readAllBytes();
            in.close();
            int first = -1, last = -1, rises = 0;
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
            assertEquals(files[i].getName(), msAndHz[2 * i], data.length / 2 * 1000 / rate, 1);
            assertEquals(files[i].getName(), hz, rate * 2 * (rises - 1) / (last - first), hz * 0.03);
        }
    }
}
