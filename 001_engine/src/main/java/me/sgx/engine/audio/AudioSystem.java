package me.sgx.engine.audio;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALCCapabilities;

import static org.lwjgl.openal.AL10.*;
import static org.lwjgl.openal.ALC10.*;
import static org.lwjgl.stb.STBVorbis.stb_vorbis_decode_filename;
import static org.lwjgl.system.libc.LibCStdlib.free;
import static org.lwjgl.system.MemoryUtil.NULL;

/**
 * This class provides the following functions:
 * <ul>
 *     <li>Initialization and closure of the audio system</li>
 *     <li>Loading and cleaning sounds</li>
 * </ul>
 */
public class AudioSystem {

    /**
     * Every sound loaded by loadAudio and not cleared yet, so that clearAll can delete them all.
     */
    private static final ArrayList<Audio> sounds = new ArrayList<>();
    /**
     * Out-parameters for the decoder, one element each. They are shared by every loadAudio call,
     * so they are read right after decoding, before the next call overwrites them.
     */
    private static final IntBuffer channels = BufferUtils.createIntBuffer(1);
    private static final IntBuffer sampleRate = BufferUtils.createIntBuffer(1);

    /**
     * This function creates capabilities for the default audio device, make the default context of the current
     * audio device and initializes the capabilities of the OpenAL library.
     * This is essential to run before creating audio sources or buffers
     */
    public static void initialize(){
        // A null device name opens the default output device.
        long device = alcOpenDevice((ByteBuffer) null);
        if(device == NULL){
            System.err.println("Could not open default audio device.");
            // Failure ends the JVM with status 1 instead of throwing.
            System.exit(1);
        }
        ALCCapabilities deviceCapabilities = ALC.createCapabilities(device);
        long context = alcCreateContext(device, (IntBuffer) null);
        if(context == NULL){
            System.err.println("Could not create OpenAL context.");
            System.exit(1);
        }
        // The context must be current before AL.createCapabilities, which is built from the device
        // capabilities.
        alcMakeContextCurrent(context);
        AL.createCapabilities(deviceCapabilities);
    }

    /**
     * This function deletes the audio buffer and frees its decoded samples.
     * @param audio The audio buffer to be cleaned
     */
    public static void clear(Audio audio){
        alDeleteBuffers(audio.id());
        // The decoder allocated the samples with malloc. Only a sound still in the list is freed,
        // so clearing twice frees once. Compared by identity, as freed samples cannot be read.
        if(sounds.removeIf(sound -> sound == audio)) free(audio.data());
    }

    /**
     * This function deletes all audio buffers that have been loaded and all audio sources that have been created.
     * The contexts and devices are closed as well.
     */
    public static void clearAll(){
        // Sources go first: a buffer still attached to a source cannot be deleted.
        SoundSource.clearAll();
        for(Audio sound : new ArrayList<>(sounds)){
            clear(sound);
        }
        // The device is found through the current context, so initialize must have run first.
        long context = alcGetCurrentContext();
        long device = alcGetContextsDevice(context);
        // The context is unbound before it is destroyed, and the device is closed only after its
        // context is gone.
        alcMakeContextCurrent(NULL);
        alcDestroyContext(context);
        alcCloseDevice(device);
    }

    /**
     * This function loads an audio file in an array of shorts.
     * @param location the path to the .ogg file
     * @return An object to be used for enabling sounds on an audio source.
     */
    public static Audio loadAudio(String location){
        // Decodes the whole file into interleaved 16-bit samples and writes the channel count and
        // sample rate into the shared buffers.
        ShortBuffer samples = stb_vorbis_decode_filename(location, channels, sampleRate);
        if(samples == null){
            System.err.println("Could not load sound \"" + location + "\".");
            System.exit(1);
        }
        int buffer = alGenBuffers();
        // One channel selects mono. Any other count is treated as 16-bit stereo.
        alBufferData(buffer, (channels.get(0) == 1) ? AL_FORMAT_MONO16 : AL_FORMAT_STEREO16, samples, sampleRate.get(0));
        // The decoded samples stay in the Audio so that SoundSource.getSample can read them, until
        // the Audio is cleared.
        Audio audio = new Audio(buffer, samples);
        sounds.add(audio);
        return audio;
    }

}
