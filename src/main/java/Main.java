/*
 * Joins the command-line words into one MML string and hands it, with the words, to
 * MMLParser.play; getHz converts MIDI notes to equal-tempered pitch and tone plays a blocking
 * sine.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class Main {

    private static final float SAMPLE_RATE = 44100f;

    public static void main(String[] args) {
        MMLParser.play(args, String.join(" ", args));
    }

    /**
     * @return The frequency of a MIDI note in equal temperament, where note 69 is 440 Hz.
     */
    public static double getHz(int midiNote) {
        // For example, note 81 gives 440 × 2^1 = 880 Hz, and note 60 gives about 261.6 Hz.
        return 440 * Math.pow(2, (midiNote - 69) / 12.0);
    }

    /**
     * Plays a sine tone on the default sound device and returns when it has played.
     */
    public static void tone(double hz, int msecs) throws LineUnavailableException {
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        // Each 16-bit mono frame takes two bytes, so 250 ms gives 11025 frames and 22050 bytes.
        byte[] samples = new byte[(int) (SAMPLE_RATE * msecs / 1000) * 2];
        for (int i = 0; i < samples.length / 2; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 16000);
            // The low byte goes first, to match the little-endian format.
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }
        line.open(format);
        line.start();
        line.write(samples, 0, samples.length);
        // Drain blocks until the buffer has played, so close does not cut the tone short.
        line.drain();
        line.close();
    }
}
