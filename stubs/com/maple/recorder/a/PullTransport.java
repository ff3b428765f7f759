// Stand-in for the maple recorder's PullTransport (com.maple.recorder.a, not served): takes each
// chunk of samples the recorder pulls from the microphone. Its default form PullTransport.Default
// hands every chunk, on the main thread, to the listener set with
// setOnAudioChunkPulledListener(listener).
package com.maple.recorder.a;

public interface PullTransport {

    /** Called on the main thread with each chunk of 16-bit samples pulled. */
    void onChunk(short[] samples);

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(short[] samples);
    }

    class Default implements PullTransport {
        private OnAudioChunkPulledListener listener;

        public Default setOnAudioChunkPulledListener(OnAudioChunkPulledListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onChunk(short[] samples) {
            if (listener != null) listener.onAudioChunkPulled(samples);
        }
    }
}
