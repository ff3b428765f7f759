// Stand-in for IdealRecorder's status callback (tech.oom.idealrecorder, not served). Every call
// comes on the main thread: onStartRecording(), onRecordData(samples, length) with the samples
// gathered since the last call, onStopRecording(), then onFileSaveSuccess(path) when the WAV file
// is saved or onFileSaveFailed(error) when it could not be recorded or saved.
package tech.oom.idealrecorder;

/**
 * Lacks IdealRecorder's onVoiceVolume and onRecordError.
 */
public abstract class StatusListener {

    public void onStartRecording() {
    }

    public void onRecordData(short[] data, int length) {
    }

    public void onStopRecording() {
    }

    public void onFileSaveSuccess(String path) {
    }

    public void onFileSaveFailed(String error) {
    }
}
