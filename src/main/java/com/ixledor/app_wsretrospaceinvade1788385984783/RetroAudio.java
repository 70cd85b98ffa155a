/*
 * Builds retro game sound effects at runtime as 16-bit mono PCM, saves each one as a WAV file in
 * the app cache directory, and loads them into a SoundPool for playback. init creates the pool and
 * then hands sound creation to one background thread, so init returns before any sound is ready.
 * The pool's load-complete listener adds each successfully loaded ID to a shared synchronized set,
 * and playSample plays an ID only once it is in that set; calls made earlier are silently skipped.
 * pause and resume act on every active stream, and release drops the pool and clears the loaded
 * set.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RetroAudio {
    /**
     * Used both to step oscillator phase and in the WAV header, so durations follow from it: 0.125
     * s gives (int)(22050*0.125) = 2756 samples.
     */
    private static final int SAMPLE_RATE = 22050;

    private SoundPool soundPool;
    /**
     * Synchronized because the SoundPool listener adds IDs on its own thread while play calls read
     * them from the game thread.
     */
    private final Set<Integer> loadedSounds = Collections.synchronizedSet(new HashSet<>());
    /**
     * A single thread creates, writes and loads the sounds one after another, off the caller's
     * thread.
     */
    private final ExecutorService initExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean soundEnabled = true;
    private final Random rnd = new Random();

    /**
     * Sound IDs are written by the worker thread and read by play calls, hence volatile; 0 means
     * not assigned yet, and playSample rejects any id <= 0.
     */
    private volatile int soundShoot = 0;
    private final int[] soundMarch = new int[4];
    private volatile int soundExplosion = 0;
    private volatile int soundUfo = 0;
    private volatile int soundParry = 0;
    private volatile int soundWarp = 0;
    private volatile int soundPowerUp = 0;
    private volatile int soundAlienShoot = 0;

    /**
     * Leaves soundPool null, so every play, pause and resume call does nothing until init is
     * called.
     */
    public RetroAudio() {
    }

    public RetroAudio(Context context) {
        init(context);
    }

    /**
     * A null context leaves audio off; any failure while building the pool is swallowed, and the
     * game then runs silently.
     */
    public void init(final Context context) {
        if (context == null) {
            return;
        }
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(12)
                    .setAudioAttributes(attrs)
                    .build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
                    // Status 0 is success; failed loads are never added, so their IDs stay
                    // unplayable.
                    if (status == 0) {
                        loadedSounds.add(soundId);
                    }
                }
            });
            // Runs asynchronously, so play calls made right after init find nothing loaded yet.
            initExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    prepareSounds(context);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each sound is rewritten to its cache file on every run, then loaded at priority 1. One
     * exception ends the whole block, so every sound after the failing one keeps ID 0 and stays
     * silent.
     */
    private void prepareSounds(Context context) {
        try {
            File cacheDir = new File(context.getCacheDir(), "retro_audio");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File shootFile = new File(cacheDir, "snd_shoot.wav");
            writeWav(shootFile, generateShoot());
            soundShoot = soundPool.load(shootFile.getAbsolutePath(), 1);

            for (int i = 0; i < 4; i++) {
                File marchFile = new File(cacheDir, "snd_march_" + i + ".wav");
                writeWav(marchFile, generateMarch(i));
                soundMarch[i] = soundPool.load(marchFile.getAbsolutePath(), 1);
            }

            File boomFile = new File(cacheDir, "snd_boom.wav");
            writeWav(boomFile, generateExplosion());
            soundExplosion = soundPool.load(boomFile.getAbsolutePath(), 1);

            File ufoFile = new File(cacheDir, "snd_ufo.wav");
            writeWav(ufoFile, generateUfo());
            soundUfo = soundPool.load(ufoFile.getAbsolutePath(), 1);

            File parryFile = new File(cacheDir, "snd_parry.wav");
            writeWav(parryFile, generateParry());
            soundParry = soundPool.load(parryFile.getAbsolutePath(), 1);

            File warpFile = new File(cacheDir, "snd_warp.wav");
            writeWav(warpFile, generateWarp());
            soundWarp = soundPool.load(warpFile.getAbsolutePath(), 1);

            File powerUpFile = new File(cacheDir, "snd_powerup.wav");
            writeWav(powerUpFile, generatePowerUp());
            soundPowerUp = soundPool.load(powerUpFile.getAbsolutePath(), 1);

            File alienShootFile = new File(cacheDir, "snd_alien_shoot.wav");
            writeWav(alienShootFile, generateAlienShoot());
            soundAlienShoot = soundPool.load(alienShootFile.getAbsolutePath(), 1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Empty buffers produce no file. Write errors are swallowed, so the file may be missing or
     * partial, and the later load then simply fails to report success.
     */
    private void writeWav(File file, short[] pcmData) {
        if (pcmData == null || pcmData.length == 0) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(pcmToWav(pcmData, SAMPLE_RATE));
            fos.flush();
        } catch (Throwable ignored) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Builds a standard 44-byte PCM WAV header in little-endian byte order, followed by the
     * samples. Example: 2756 samples give dataLen 5512, riffLen 5548, byteRate 22050*1*16/8 =
     * 44100, and block align 2.
     */
    private byte[] pcmToWav(short[] pcmData, int sampleRate) {
        int channels = 1;
        int bitsPerSample = 16;
        int dataLen = pcmData.length * 2;
        int fullLen = dataLen + 44;
        byte[] wav = new byte[fullLen];

        // RIFF chunk size excludes the 8-byte "RIFF"+size prefix
        int riffLen = dataLen + 36;
        wav[0] = 'R';
        wav[1] = 'I';
        wav[2] = 'F';
        wav[3] = 'F';
        wav[4] = (byte) (riffLen & 0xff);
        wav[5] = (byte) ((riffLen >> 8) & 0xff);
        wav[6] = (byte) ((riffLen >> 16) & 0xff);
        wav[7] = (byte) ((riffLen >> 24) & 0xff);
        wav[8] = 'W';
        wav[9] = 'A';
        wav[10] = 'V';
        wav[11] = 'E';
        wav[12] = 'f';
        wav[13] = 'm';
        wav[14] = 't';
        wav[15] = ' ';
        // fmt chunk length 16, followed by audio format 1, meaning uncompressed PCM.
        wav[16] = 16;
        wav[17] = 0;
        wav[18] = 0;
        wav[19] = 0;
        wav[20] = 1;
        wav[21] = 0;
        wav[22] = (byte) channels;
        wav[23] = 0;
        wav[24] = (byte) (sampleRate & 0xff);
        wav[25] = (byte) ((sampleRate >> 8) & 0xff);
        wav[26] = (byte) ((sampleRate >> 16) & 0xff);
        wav[27] = (byte) ((sampleRate >> 24) & 0xff);
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        wav[28] = (byte) (byteRate & 0xff);
        wav[29] = (byte) ((byteRate >> 8) & 0xff);
        wav[30] = (byte) ((byteRate >> 16) & 0xff);
        wav[31] = (byte) ((byteRate >> 24) & 0xff);
        wav[32] = (byte) (channels * bitsPerSample / 8);
        wav[33] = 0;
        wav[34] = (byte) bitsPerSample;
        wav[35] = 0;
        wav[36] = 'd';
        wav[37] = 'a';
        wav[38] = 't';
        wav[39] = 'a';
        wav[40] = (byte) (dataLen & 0xff);
        wav[41] = (byte) ((dataLen >> 8) & 0xff);
        wav[42] = (byte) ((dataLen >> 16) & 0xff);
        wav[43] = (byte) ((dataLen >> 24) & 0xff);

        // Each 16-bit sample is stored low byte first, as the WAV format requires.
        int offset = 44;
        for (short sample : pcmData) {
            wav[offset++] = (byte) (sample & 0xff);
            wav[offset++] = (byte) ((sample >> 8) & 0xff);
        }
        return wav;
    }

    /**
     * A square wave sweeping from 960 Hz down to 220 Hz (590 Hz at t = 0.5). Phase is accumulated
     * rather than computed as freq*t, so the changing frequency causes no jumps; the envelope
     * (1-t)^1.2 fades it to silence.
     */
    private short[] generateShoot() {
        int samples = (int) (SAMPLE_RATE * 0.125d);
        short[] buf = new short[samples];
        double phase = 0;
        for (int i = 0; i < samples; i++) {
            double t = i / (double) samples;
            double freq = 960 - (740 * t);
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            double env = Math.pow(1 - t, 1.2);
            double wave = Math.sin(phase) >= 0 ? 0.65 : -0.65;
            buf[i] = (short) (wave * env * Short.MAX_VALUE);
        }
        return buf;
    }

    /**
     * Four descending pitches, chosen by |idx| mod 4. Each mixes a square and a sine wave at 0.85
     * of full scale, and the envelope reaches zero at two thirds of the 1653 samples (i ≈ 1102),
     * so the tail is silent.
     */
    private short[] generateMarch(int idx) {
        double[] freqs = new double[]{175, 155, 138, 123};
        double freq = freqs[Math.abs(idx) % freqs.length];
        int samples = (int) (SAMPLE_RATE * 0.075d);
        short[] buf = new short[samples];
        double phase = 0;
        for (int i = 0; i < samples; i++) {
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            double mix = 0.65 * (Math.sin(phase) >= 0 ? 0.6 : -0.6) + 0.35 * Math.sin(phase);
            double env = Math.max(0.0d, 1.0d - (i / (double) samples) * 1.5d);
            buf[i] = (short) (mix * env * 0.85 * Short.MAX_VALUE);
        }
        return buf;
    }

    /**
     * One-pole low-pass filtered white noise. Each value is 0.62 of the previous plus 0.38 of a
     * uniform value in [-1, 1], so it stays within [-1, 1] and sounds duller than raw noise; it
     * lasts 0.28 s (6174 samples).
     */
    private short[] generateExplosion() {
        int samples = (int) (SAMPLE_RATE * 0.28d);
        short[] buf = new short[samples];
        double noise = 0;
        for (int i = 0; i < samples; i++) {
            double t = i / (double) samples;
            double env = Math.pow(1 - t, 1.8);
            noise = noise * 0.62 + (2 * rnd.nextDouble() - 1) * 0.38;
            buf[i] = (short) (noise * env * 0.8 * Short.MAX_VALUE);
        }
        return buf;
    }

    /**
     * A square wave warbling between 380 and 540 Hz. sin(26πt) over t in [0, 1] gives 13 full
     * wobble cycles, and the sine-shaped envelope peaks at 0.6 at the midpoint and is zero at both
     * ends.
     */
    private short[] generateUfo() {
        int samples = (int) (SAMPLE_RATE * 0.22d);
        short[] buf = new short[samples];
        double phase = 0;
        for (int i = 0; i < samples; i++) {
            double t = i / (double) samples;
            double freq = 460 + 80 * Math.sin(t * 26 * Math.PI);
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            double env = Math.sin(t * Math.PI) * 0.6;
            double wave = Math.sin(phase) >= 0 ? env : -env;
            buf[i] = (short) (wave * Short.MAX_VALUE);
        }
        return buf;
    }

    /**
     * Three sines at 1320, 1980 and 2640 Hz, in ratio 2:3:4. Their weights 0.5 + 0.3 + 0.2 sum to
     * 1, so the mix stays in [-1, 1] before the 0.75 scaling and the (1-t)^2.2 decay.
     */
    private short[] generateParry() {
        int samples = (int) (SAMPLE_RATE * 0.19d);
        short[] buf = new short[samples];
        double p1 = 0;
        double p2 = 0;
        double p3 = 0;
        for (int i = 0; i < samples; i++) {
            p1 += 2 * Math.PI * 1320 / SAMPLE_RATE;
            p2 += 2 * Math.PI * 1980 / SAMPLE_RATE;
            p3 += 2 * Math.PI * 2640 / SAMPLE_RATE;
            double t = i / (double) samples;
            double env = Math.pow(1 - t, 2.2);
            double mix = (0.5 * Math.sin(p1)) + (0.3 * Math.sin(p2)) + (0.2 * Math.sin(p3));
            buf[i] = (short) (mix * env * 0.75 * Short.MAX_VALUE);
        }
        return buf;
    }

    /**
     * A sine falling from 340 Hz to 65 Hz over 0.36 s, plus ±0.1 random hiss. The peak |hiss +
     * osc| of 0.95 times the envelope maximum of 0.75 keeps samples well inside the short range.
     */
    private short[] generateWarp() {
        int samples = (int) (SAMPLE_RATE * 0.36d);
        short[] buf = new short[samples];
        double phase = 0;
        for (int i = 0; i < samples; i++) {
            double t = i / (double) samples;
            double freq = 340 - (275 * t);
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            double env = Math.sin(t * Math.PI) * 0.75;
            double hiss = (rnd.nextDouble() * 0.2) - 0.1;
            double osc = Math.sin(phase) * 0.85;
            buf[i] = (short) ((hiss + osc) * env * Short.MAX_VALUE);
        }
        return buf;
    }

    /**
     * Four rising notes of 1433 samples each (0.065 s), written one after another into a single
     * buffer. Phase restarts at 0 for each note, and within a note the level falls linearly from
     * 1.0 to 0.4.
     */
    private short[] generatePowerUp() {
        double[] notes = new double[]{523.25, 659.25, 783.99, 1046.5};
        int per = (int) (SAMPLE_RATE * 0.065d);
        short[] full = new short[per * notes.length];
        int pos = 0;
        for (double freq : notes) {
            double phase = 0;
            for (int i = 0; i < per; i++) {
                phase += 2 * Math.PI * freq / SAMPLE_RATE;
                double env = 1.0d - (i / (double) per) * 0.6d;
                full[pos++] = (short) (Math.sin(phase) * env * 0.7 * Short.MAX_VALUE);
            }
        }
        return full;
    }

    /**
     * Shorter and quieter than the player shot: a 0.5-amplitude square wave sweeping from 760 Hz
     * to 320 Hz over 0.09 s.
     */
    private short[] generateAlienShoot() {
        int samples = (int) (SAMPLE_RATE * 0.09d);
        short[] buf = new short[samples];
        double phase = 0;
        for (int i = 0; i < samples; i++) {
            double t = i / (double) samples;
            double freq = 760 - (440 * t);
            phase += 2 * Math.PI * freq / SAMPLE_RATE;
            double env = Math.pow(1 - t, 1.4);
            double wave = Math.sin(phase) >= 0 ? 0.5 : -0.5;
            buf[i] = (short) (wave * env * Short.MAX_VALUE);
        }
        return buf;
    }

    /**
     * Only gates new play calls; streams already playing are not stopped.
     */
    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Returns silently when sound is off, the pool is absent, the ID was never assigned, or its
     * load has not completed. Gain is applied equally to both channels, at stream priority 1, with
     * no loop and normal rate.
     */
    private void playSample(int id, float gain) {
        if (!soundEnabled || soundPool == null || id <= 0) {
            return;
        }
        try {
            if (loadedSounds.contains(id)) {
                soundPool.play(id, gain, gain, 1, 0, 1.0f);
            }
        } catch (Throwable ignored) {
        }
    }

    public void playShoot() {
        playSample(soundShoot, 0.90f);
    }

    /**
     * Cycles through the four march pitches: step 5 plays index 1, and a negative step uses its
     * absolute value.
     */
    public void playMarch(int step) {
        int idx = Math.abs(step) % 4;
        playSample(soundMarch[idx], 0.85f);
    }

    public void playExplosion() {
        playSample(soundExplosion, 1.0f);
    }

    public void playUfo() {
        playSample(soundUfo, 0.85f);
    }

    public void playParry() {
        playSample(soundParry, 1.0f);
    }

    public void playWarp() {
        playSample(soundWarp, 0.95f);
    }

    public void playPowerUp() {
        playSample(soundPowerUp, 0.95f);
    }

    public void playAlienShoot() {
        playSample(soundAlienShoot, 0.70f);
    }

    /**
     * autoPause pauses every active stream, and autoResume in resume restarts only those paused
     * this way.
     */
    public void pause() {
        try {
            if (soundPool != null) {
                soundPool.autoPause();
            }
        } catch (Throwable ignored) {
        }
    }

    public void resume() {
        try {
            if (soundPool != null) {
                soundPool.autoResume();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * shutdownNow interrupts any sound creation still running. The pool is released and nulled so
     * later play and pause calls do nothing, and the loaded set is cleared because its IDs
     * belonged to the released pool.
     */
    public void release() {
        try {
            initExecutor.shutdownNow();
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
            loadedSounds.clear();
        } catch (Throwable ignored) {
        }
    }
}
