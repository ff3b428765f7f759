// Stand-in for the maple recorder's MsRecorder (com.maple.recorder.a.d_2, not served):
// a(file, config, transport) gives a recorder that writes a WAV file.
package com.maple.recorder.a;

import java.io.File;

public final class d_2 {
    private d_2() {
    }

    public static f_2 a(File file, b config, e_2 transport) {
        return new f_2(file, config, transport);
    }
}
