// Stand-in for the maple recorder's MsRecorder (com.maple.recorder.a, not served):
// wav(file, config, transport) gives a recorder that writes a WAV file.
package com.maple.recorder.a;

import java.io.File;

public final class MsRecorder {
    private MsRecorder() {
    }

    public static Recorder wav(File file, AudioRecordConfig config, PullTransport transport) {
        return new Recorder(file, config, transport);
    }
}
