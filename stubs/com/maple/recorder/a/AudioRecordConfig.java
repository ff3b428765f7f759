// Stand-in for the maple recorder's AudioRecordConfig (com.maple.recorder.a, not served):
// microphone, 44100 Hz, mono, 16-bit PCM.
package com.maple.recorder.a;

import android.media.AudioFormat;
import android.media.MediaRecorder;

public class AudioRecordConfig {
    final int audioSource = MediaRecorder.AudioSource.MIC;
    final int sampleRate = 44100;
    final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
}
