/*
 * Plays a text string of note commands by scanning it with a regular expression and acting on each
 * match in order, so playback is synchronous. Note letters, with an optional sharp or flat sign,
 * length and dots, become semitone numbers. These are passed to Main.tone at the frequency from
 * Main.getHz; rests just sleep. Octave and default length are per-instance state, while the
 * whole-note duration is static and shared by every instance.
 */
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.LineUnavailableException;

public class MMLParser {

    // MML Attributes
    private static final int DEFAULT_OCTAVE = 4;
    private static final int DEFAULT_LENGTH = 4; // Quarter note
    /**
     * Not final, so a tempo command changes note timing for every parser and for later calls; 4000
     * ms matches a tempo of 60.
     */
    private static int WHOLE_NOTE_DURATION_MS = 4000;

    private int currentOctave = DEFAULT_OCTAVE;
    private int currentLength = DEFAULT_LENGTH;


    /**
     * Parses the MML string and plays the corresponding notes.
     * @param mml The MML string.
     */
    public void parseAndPlay(String mml) {
        // Regex to capture different MML components (Notes, Lengths, Rests, Octaves, Tempo)
        Pattern pattern = Pattern.compile("([a-gA-GrR])([#\\+\\-]?)(\\d*)(\\.*)|o(\\d+)|l(\\d+)|[<>]|t(\\d+)");
        Matcher matcher = pattern.matcher(mml);

        // find skips any text that matches no alternative, such as spaces, unknown letters or
        // uppercase O, L and T, without error.
        while (matcher.find()) {
            String note = matcher.group(1);  // a-g, A-G, r, R
            String accidental = matcher.group(2); // # + -
            String lengthStr = matcher.group(3);
            String dots = matcher.group(4);
            String octaveStr = matcher.group(5);
            String lengthSetStr = matcher.group(6);
            String tempoStr = matcher.group(7); // Tempo
            // Group 0 is the whole match, so it equals a bare < or > only for the shift token,
            // which is why these checks come after the others.
            String octaveChange = matcher.group(0); // < or >

            if (note != null) {
                handleNote(note, accidental, lengthStr, dots);
            } else if (octaveStr != null) {
                currentOctave = Integer.parseInt(octaveStr);
            } else if (lengthSetStr != null) {
                currentLength = Integer.parseInt(lengthSetStr);
            } else if ("<".equals(octaveChange)) {
                currentOctave = Math.max(0, currentOctave - 1);
            } else if (">".equals(octaveChange)) {
                currentOctave = Math.min(9, currentOctave + 1);
            } else if (tempoStr != null) {
                int tempo = Integer.parseInt(tempoStr);
                // A whole note is four beats, so t120 gives 240000 / 120 = 2000 ms; t0 throws
                // ArithmeticException.
                WHOLE_NOTE_DURATION_MS = 240000 / tempo; // Recalculate whole note duration from the tempo
                System.out.println(tempoStr);
            }
        }
    }

    private void handleNote(String note, String accidental, String lengthStr, String dots) {
        int midiNote = 0;
        // Integer division: the default length 4 at 4000 ms gives 1000 ms, and a length of 0
        // throws ArithmeticException.
        int duration = WHOLE_NOTE_DURATION_MS / currentLength;

        // Group 3 always takes part when a note matched, since \d* can match empty, so lengthStr
        // is not null here.
        if (!lengthStr.isEmpty()) {
            duration = WHOLE_NOTE_DURATION_MS / Integer.parseInt(lengthStr);
        }

        if (dots != null && !dots.isEmpty()) {
            double multiplier = 1.0;
            // Each dot adds half the previous addition, so one dot gives 1.5 and two give 1.75; a
            // dotted 1000 ms note lasts 1500 ms.
            for (int i = 0; i < dots.length(); i++) {
                multiplier += Math.pow(0.5, i + 1);
            }
            duration = (int) (duration * multiplier);
        }

        switch (note.toLowerCase()) {
            case "c": midiNote = 12; break;
            case "d": midiNote = 14; break;
            case "e": midiNote = 16; break;
            case "f": midiNote = 17; break;
            case "g": midiNote = 19; break;
            case "a": midiNote = 21; break;
            case "b": midiNote = 23; break;
            // A rest sleeps for its duration and returns before any pitch is worked out.
            case "r":
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
        }

        // The sign is applied before the octave offset, so c- at octave 4 gives 11 + 48 = 59.
        if ("#".equals(accidental) || "+".equals(accidental)) {
            midiNote++;
        } else if ("-".equals(accidental)) {
            midiNote--;
        }

        // For example, c at octave 4 gives 12 + 4 * 12 = 60.
        midiNote += currentOctave * 12;

        playNote(midiNote, duration);
    }

    private void playNote(int midiNote, int durationMs) {
        try
        {
            Main.tone(Main.getHz(midiNote),durationMs);
        }
        catch (LineUnavailableException e)
        {
            // Wrapping the checked exception ends parsing of the rest of the string.
            throw new RuntimeException(e);
        }
    }

    public static void play(String[] args,String mml) {
        // A new parser starts at octave 4 and length 4, but keeps any tempo set by earlier calls.
        MMLParser parser = new MMLParser();
        parser.parseAndPlay(mml);
    }
}
