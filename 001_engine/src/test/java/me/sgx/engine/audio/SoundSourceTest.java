/*
 * Tests the audio layer against OpenAL itself. One AudioSystem is initialized before all tests and
 * loads a mono and a stereo Ogg file, and it is torn down once after them. Each test drives
 * SoundSource objects on those buffers through play, loop, pause, seek and clear. It checks the
 * outcome by querying OpenAL with the source's private name, read by reflection. Timing checks
 * sleep against the 0.3 s clip length, and sample checks compare against a separate STB Vorbis
 * decode of the same file.
 */
package me.sgx.engine.audio;

import java.lang.reflect.Field;
import java.nio.ShortBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBVorbis;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.openal.AL10.*;
import static org.lwjgl.openal.AL11.AL_SEC_OFFSET;
import static org.lwjgl.openal.ALC10.alcGetCurrentContext;

/** Plays through OpenAL Soft's wave-file output (stubs/alsoft.conf); the test files last 0.3 s at 22050 Hz. */
class SoundSourceTest {

    private static Audio mono, stereo;

    /**
     * Turns a classpath resource into a filesystem path, because loadAudio and the STB decoder
     * both take file names. A resource missing from the test classpath makes getResource return
     * null, so toURI throws.
     */
    static String file(String name) throws Exception {
        return Path.of(SoundSourceTest.class.getResource("/" + name).toURI()).toString();
    }

    @BeforeAll
    static void open() throws Exception {
        // AudioSystem is initialized before any load, and both buffers live for the whole class,
        // so the tests share mono and stereo.
        AudioSystem.initialize();
        mono = AudioSystem.loadAudio(file("mono.ogg"));
        stereo = AudioSystem.loadAudio(file("stereo.ogg"));
    }

    @AfterAll
    static void close() {
        // clearAll is expected to release the OpenAL context as well, which the assertion checks
        // by finding no current context.
        AudioSystem.clearAll();
        assertEquals(0, alcGetCurrentContext());
    }

    /** The OpenAL name behind a source, to read its state from OpenAL itself. */
    private static int id(SoundSource source) throws Exception {
        // The private id field is read by reflection, so renaming it in SoundSource breaks these
        // tests at run time rather than at compile time.
        Field id = SoundSource.class.getDeclaredField("id");
        id.setAccessible(true);
        return id.getInt(source);
    }

    @Test
    void oggPlaysOnceAndSamplesAreTheAbsolutePcm() throws Exception {
        SoundSource source = new SoundSource();
        source.setAudio(mono);
        source.play(false);
        // After 100 ms of a 300 ms clip the source must still be playing, and its offset must have
        // moved past 0.
        Thread.sleep(100);
        assertTrue(source.isPlaying());
        assertEquals(AL_PLAYING, alGetSourcei(id(source), AL_SOURCE_STATE));
        assertTrue(source.getCurrentSampleOffset() > 0);
        // A further 400 ms brings the total to 500 ms, well past the end, so a non-looping source
        // has stopped.
        Thread.sleep(400);
        assertFalse(source.isPlaying());

        // getSample is expected to return a sample's magnitude scaled to 0..1. For example, a raw
        // value of -16384 gives 16384 / 32767, about 0.5.
        ShortBuffer pcm = STBVorbis.stb_vorbis_decode_filename(file("mono.ogg"), BufferUtils.createIntBuffer(1), BufferUtils.createIntBuffer(1));
        // All offsets stay inside the clip's 6615 frames (0.3 s at 22050 Hz).
        for (int offset : new int[]{0, 25, 1000, 3001}) {
            assertEquals(Math.abs(pcm.get(offset)) / 32767f, source.getSample(offset), 1e-6f);
        }
        source.clear();
    }

    @Test
    void monoAndStereoBuffers() {
        // The channel count follows the file: the mono file makes a one-channel buffer and the
        // stereo file a two-channel one.
        assertEquals(1, alGetBufferi(mono.id(), AL_CHANNELS));
        assertEquals(2, alGetBufferi(stereo.id(), AL_CHANNELS));
        assertEquals(16, alGetBufferi(stereo.id(), AL_BITS));
        assertEquals(22050, alGetBufferi(stereo.id(), AL_FREQUENCY));
        // 0.3 s of 16-bit stereo.
        assertEquals(6615 * 2 * 2, alGetBufferi(stereo.id(), AL_SIZE));
    }

    @Test
    void loopRepeatsAndOnceEnds() throws Exception {
        SoundSource source = new SoundSource();
        source.setAudio(stereo);
        source.play(true);
        assertEquals(AL_TRUE, alGetSourcei(id(source), AL_LOOPING));
        // 450 ms is longer than the 300 ms clip, so the source still playing proves the loop flag
        // took effect.
        Thread.sleep(450);
        assertTrue(source.isPlaying());
        // Playing again, once, starts over and ends.
        source.play(false);
        // play(false) on a looping source clears AL_LOOPING on the same OpenAL source.
        assertEquals(AL_FALSE, alGetSourcei(id(source), AL_LOOPING));
        // The offset is read right after the restart. Being under half of 6615 frames shows
        // playback went back to the start instead of carrying on.
        assertTrue(source.getCurrentSampleOffset() < 6615 / 2);
        // Offsets count frames, and a stereo frame is two interleaved samples.
        ShortBuffer pcm = STBVorbis.stb_vorbis_decode_filename(file("stereo.ogg"), BufferUtils.createIntBuffer(1), BufferUtils.createIntBuffer(1));
        // Frame 3001 of the interleaved stereo decode begins at index 6002, its left-channel
        // sample.
        assertEquals(Math.abs(pcm.get(2 * 3001)) / 32767f, source.getSample(3001), 1e-6f);
        // Another 450 ms runs past the clip's end, so without looping the source has stopped.
        Thread.sleep(450);
        assertEquals(AL_STOPPED, alGetSourcei(id(source), AL_SOURCE_STATE));
        source.clear();
        // After clear, the OpenAL name is deleted, while the Java object still holds the number
        // for this check.
        assertFalse(alIsSource(id(source)));
    }

    @Test
    void pauseUnpauseStopSeekVolumeAndPitchAct() throws Exception {
        SoundSource source = new SoundSource();
        // The name is read before setAudio, so the OpenAL source already exists once the
        // constructor returns.
        int id = id(source);
        source.setAudio(mono);
        // Volume, pitch and audio map directly onto AL_GAIN, AL_PITCH and AL_BUFFER, as the three
        // reads below confirm.
        source.setVolume(0.5f);
        source.setPitch(0.5f);
        assertEquals(0.5f, alGetSourcef(id, AL_GAIN));
        assertEquals(0.5f, alGetSourcef(id, AL_PITCH));
        assertEquals(mono.id(), alGetSourcei(id, AL_BUFFER));

        source.play(false);
        // Seeking while playing: 0.2 s at 22050 Hz is 4410 frames, so both the seconds offset and
        // the frame offset must be at least that.
        source.setStartTime(0.2f);
        assertTrue(alGetSourcef(id, AL_SEC_OFFSET) >= 0.2f);
        assertTrue(source.getCurrentSampleOffset() >= 4410);

        source.pause();
        assertEquals(AL_PAUSED, alGetSourcei(id, AL_SOURCE_STATE));
        assertFalse(source.isPlaying());
        // The offset of a paused source must not advance during the 50 ms sleep.
        int offset = source.getCurrentSampleOffset();
        Thread.sleep(50);
        assertEquals(offset, source.getCurrentSampleOffset());
        source.unpause();
        assertEquals(AL_PLAYING, alGetSourcei(id, AL_SOURCE_STATE));
        assertTrue(source.getCurrentSampleOffset() >= offset);

        source.stop();
        assertEquals(AL_STOPPED, alGetSourcei(id, AL_SOURCE_STATE));
        // stop rewinds the source to frame 0.
        assertEquals(0, source.getCurrentSampleOffset());
        // A start time set while stopped is where the next play begins.
        source.setStartTime(0.2f);
        source.play(false);
        // The 4410-frame check shows that play kept the seek made while stopped instead of
        // rewinding.
        assertTrue(source.getCurrentSampleOffset() >= 4410);

        // A source that never received audio is still included, so the class-wide clearAll deletes
        // it along with the first source.
        SoundSource other = new SoundSource();
        SoundSource.clearAll();
        assertFalse(alIsSource(id));
        assertFalse(alIsSource(id(other)));
    }

    @Test
    void clearDeletesTheBuffer() throws Exception {
        // This test loads its own buffer, so deleting it leaves the shared mono and stereo buffers
        // intact for the other tests.
        Audio audio = AudioSystem.loadAudio(file("mono.ogg"));
        assertTrue(alIsBuffer(audio.id()));
        AudioSystem.clear(audio);
        assertFalse(alIsBuffer(audio.id()));
    }
}
