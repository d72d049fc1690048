package me.sgx.engine.audio;

import java.util.ArrayList;

import static org.lwjgl.openal.AL10.*;
import static org.lwjgl.openal.AL11.AL_SAMPLE_OFFSET;
import static org.lwjgl.openal.AL11.AL_SEC_OFFSET;

/**
 * This object represents an audio player that could load an audio buffer (the Audio object is returned by the
 * AudioSystem#loadAudio(String) function) and play it. An audio player has several parameters such as volume or
 * pitch that the user can set every time. A sound could be played without stopping another by attaching two separate
 * audio players to the same audio.
 */
public class SoundSource {

    /**
     * Every source constructed and not cleared yet, deleted together by clearAll.
     */
    private static final ArrayList<SoundSource> soundPlayers = new ArrayList<>();

    private final int id;
    private Audio audio;

    /**
     * Creates an empty audio player with default volume and pitch.
     */
    public SoundSource(){
        id = alGenSources();
        // The source is positioned relative to the listener. At its default origin position it
        // stays on the listener.
        alSourcei(id, AL_SOURCE_RELATIVE, AL_TRUE);
        alSourcef(id, AL_GAIN, 1f);
        alSourcef(id, AL_PITCH, 1f);
        // tracked so that clearAll() can delete it
        soundPlayers.add(this);
    }

    /**
     * This sets the specified audio buffer to the audio player.
     * @param audio The audio buffer returned by the AudioSystem#loadAudio(String) function.
     */
    public void setAudio(Audio audio){
        // Kept so getSample can read the samples. getSample needs setAudio to have been called
        // first.
        this.audio = audio;
        alSourcei(id, AL_BUFFER, audio.id());
    }

    public void setVolume(float volume){
        alSourcef(id, AL_GAIN, volume);
    }

    public void setPitch(float pitch){
        alSourcef(id, AL_PITCH, pitch);
    }

    /**
     * This starts the sound playback either once or indefinitely based on the loop parameter.
     * @param loop If set to {@code true}, this will repeat the audio playback.
     */
    public void play(boolean loop){
        // Stopping first makes a playing or paused source start over from the beginning. A new or
        // stopped source is not stopped again, so an offset set by setStartTime still applies.
        int state = alGetSourcei(id, AL_SOURCE_STATE);
        if(state == AL_PLAYING || state == AL_PAUSED) stop();
        alSourcei(id, AL_LOOPING, loop ? AL_TRUE : AL_FALSE);
        alSourcePlay(id);
    }

    /**
     * This deletes the audio player. Every audio player is also deleted when calling either the clearAll() or the
     * AudioSystem#clearAll() function.
     */
    public void clear(){
        alDeleteSources(id);
        soundPlayers.remove(this);
    }

    public void pause(){
        alSourcePause(id);
    }

    public void unpause(){
        // Resumes a paused source from where it paused. On a stopped source it starts over.
        alSourcePlay(id);
    }

    public void stop(){
        alSourceStop(id);
    }

    public void setStartTime(float time){
        // Offset in seconds within the attached buffer.
        alSourcef(id, AL_SEC_OFFSET, time);
    }

    public int getCurrentSampleOffset(){
        int[] value = new int[1];
        // Position within the attached buffer, counted in samples.
        alGetSourcei(id, AL_SAMPLE_OFFSET, value);
        return value[0];
    }

    /**
     * This function return the audio sample at a specific offset
     * @param offset The current offset of the audio monitored by the audio player
     * @return A float between 0 and 1
     */
    public float getSample(int offset){
        // Absolute get, so the buffer position does not move. The offset counts frames, as
        // getCurrentSampleOffset does, and the samples are interleaved, so a frame's first sample
        // lies at offset times the channel count. Example: 16384 and -16384 both give about 0.5.
        return Math.abs((float) audio.data().get(offset * alGetBufferi(audio.id(), AL_CHANNELS)) / Short.MAX_VALUE);
    }

    public boolean isPlaying(){
        // Paused and stopped sources both report false.
        return alGetSourcei(id, AL_SOURCE_STATE) == AL_PLAYING;
    }

    /**
     * Deletes every tracked source, then empties the list.
     */
    public static void clearAll(){
        for(SoundSource soundPlayer : new ArrayList<>(soundPlayers)){
            soundPlayer.clear();
        }
        soundPlayers.clear();
    }
}
