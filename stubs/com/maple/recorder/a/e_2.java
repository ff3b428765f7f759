// Stand-in for the maple recorder's PullTransport (com.maple.recorder.a.e_2, not served): takes
// each chunk of samples the recorder pulls from the microphone. Its default form e_2.b hands
// every chunk, on the main thread, to the listener set with d(listener).
package com.maple.recorder.a;

public interface e_2 {

    /** Called on the main thread with each chunk of 16-bit samples pulled. */
    void onChunk(short[] samples);

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(short[] samples);
    }

    class b implements e_2 {
        private OnAudioChunkPulledListener listener;

        public b d(OnAudioChunkPulledListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onChunk(short[] samples) {
            if (listener != null) listener.onAudioChunkPulled(samples);
        }
    }
}
