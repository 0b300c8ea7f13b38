import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music and sound effects through MMAPI. The sound files are missing art: each sound is a
// short run of square-wave tones, made into a WAV when it is played. Where the phone has no
// audio, every call gives up quietly and the game goes on.
final class SoundPlayer {

    // {MIDI note, length in 10 ms} pairs: 0 menu music, 1 match music, 3 select, 4 move,
    // 5 back, 6 your turn, 7 swish, 8 spinner, 9 win, 10 lose, 11 slide
    private static final byte[][] SOUNDS = {
        { 60, 15, 64, 15, 67, 15, 72, 30, 67, 15, 64, 15, 62, 15, 65, 15, 69, 15, 74, 30, 69, 15, 65, 15 },
        { 57, 12, 60, 12, 64, 12, 60, 12, 55, 12, 59, 12, 62, 12, 59, 12, 53, 12, 57, 12, 60, 24 },
        {},
        { 72, 6, 79, 8 },
        { 76, 4 },
        { 67, 6, 60, 8 },
        { 67, 8, 72, 12 },
        { 84, 3, 79, 3, 74, 3 },
        { 72, 4, 74, 4, 76, 4, 77, 4, 79, 6 },
        { 60, 10, 64, 10, 67, 10, 72, 25 },
        { 67, 15, 63, 15, 60, 30 },
        { 79, 3 },
    };
    // frequency * 100 of the twelve notes of MIDI octave 0
    private static final int[] FREQUENCIES = { 818, 866, 918, 972, 1030, 1091, 1156, 1225, 1298, 1375, 1457, 1543 };
    private static final int RATE = 8000;

    private static boolean enabled;
    private static byte[][] waves = new byte[SOUNDS.length][];
    private static Player music, effect;
    private static int musicId = -1;
    private static boolean musicPaused;

    static void setEnabled(boolean on) {
        enabled = on;
        if (!on) stop();
    }

    static void play(int id) {
        play(id, false);
    }

    // ids 0 and 1 are music, played only when the options allow music; the rest are effects
    static void play(int id, boolean loop) {
        if (!enabled) return;
        if (id <= 1) {
            // Music needs soundSetting 2. A request for the music already playing unpaused does
            // not restart it.
            if (GameScreen.soundSetting != 2 || (id == musicId && music != null && !musicPaused)) return;
            stopMusic();
            music = start(id, loop);
            musicId = id;
        } else {
            // Only one effect plays at a time: a new one cuts the last one short.
            close(effect);
            effect = start(id, false);
        }
    }

    // makes the WAVs of every sound ahead of the match
    static void loadSounds() {
        for (int id = 0; id < SOUNDS.length; id++) wave(id);
    }

    static void playMusic() {
        play(0, true);
    }

    // closes the effect once it has finished; the music plays on
    static void stopAll() {
        // An effect that is no longer STARTED has finished. One still playing is left alone.
        if (effect != null && effect.getState() != Player.STARTED) {
            close(effect);
            effect = null;
        }
    }

    static void stop() {
        stopMusic();
        close(effect);
        effect = null;
    }

    static void pauseAll() {
        try {
            if (music != null) music.stop();
        } catch (Throwable e) {
        }
        // Recorded so that playAll resumes only music that pauseAll stopped.
        musicPaused = music != null;
    }

    static void playAll() {
        if (!musicPaused) return;
        musicPaused = false;
        try {
            // Without sound or the music setting, the music stays stopped but is no longer marked
            // paused.
            if (enabled && GameScreen.soundSetting == 2) music.start();
        } catch (Throwable e) {
        }
    }

    private static void stopMusic() {
        close(music);
        music = null;
        musicId = -1;
        musicPaused = false;
    }

    private static void close(Player p) {
        try {
            if (p != null) p.close();
        } catch (Throwable e) {
        }
    }

    private static Player start(int id, boolean loop) {
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(wave(id)), "audio/x-wav");
            p.realize();
            // A loop count of -1 repeats without end.
            p.setLoopCount(loop ? -1 : 1);
            p.start();
            return p;
        } catch (Throwable e) {
            // No audio, or a format the phone refuses: callers keep a null player and carry on.
            return null;
        }
    }

    // 8-bit mono PCM WAV of the sound's tones
    private static byte[] wave(int id) {
        // Each WAV is built once per id and kept.
        if (waves[id] != null) return waves[id];
        byte[] tones = SOUNDS[id];
        int samples = 0;
        // A tone lasts length * 80 samples, e.g. {72, 30} is 2400 samples, 0.3 s. An empty sound
        // gives a bare 44-byte header.
        for (int i = 1; i < tones.length; i += 2) samples += tones[i] * RATE / 100;
        byte[] wav = new byte[44 + samples];
        String header = "RIFF----WAVEfmt ";
        for (int i = 0; i < 16; i++) wav[i] = (byte) header.charAt(i);
        // The RIFF size is the file less its first 8 bytes: 36 header bytes plus the data.
        putInt(wav, 4, 36 + samples);
        putInt(wav, 16, 16);
        // PCM format 1, one channel.
        putInt(wav, 20, 1 | 1 << 16);
        putInt(wav, 24, RATE);
        // The byte rate equals the sample rate for 8-bit mono.
        putInt(wav, 28, RATE);
        // Block align 1, 8 bits a sample.
        putInt(wav, 32, 1 | 8 << 16);
        wav[36] = 'd'; wav[37] = 'a'; wav[38] = 't'; wav[39] = 'a';
        putInt(wav, 40, samples);
        int pos = 44;
        for (int i = 0; i < tones.length; i += 2) {
            // Half a period in samples: the octave-0 frequency is doubled per octave. e.g. note 69
            // is 1375 << 5 = 44000 (440 Hz), so 400000 / 44000 = 9.
            int half = RATE * 100 / 2 / (FREQUENCIES[tones[i] % 12] << (tones[i] / 12));
            for (int n = tones[i + 1] * RATE / 100, s = 0; s < n; s++) {
                // Unsigned 8-bit samples swing evenly above and below the midpoint 0x80.
                wav[pos++] = (byte) ((s / half) % 2 == 0 ? 0xA0 : 0x60);
            }
        }
        return waves[id] = wav;
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
