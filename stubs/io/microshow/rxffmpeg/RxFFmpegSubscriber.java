// Stand-in for RxFFmpeg's RxFFmpegSubscriber: the subscriber of RxFFmpegInvoke.runCommandRxJava.
// Turns the Flowable's events into onProgress / onFinish / onError(message); dispose() cancels the
// job (RxFFmpegInvoke then stops the ffmpeg process) and reports onCancel if it was still running.
package io.microshow.rxffmpeg;

import io.reactivex.FlowableSubscriber;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicReference;

import org.reactivestreams.Subscription;

public abstract class RxFFmpegSubscriber implements FlowableSubscriber<RxFFmpegProgress>, Disposable {
    private static final Subscription CANCELLED = new Subscription() {
        @Override
        public void request(long n) {
        }

        @Override
        public void cancel() {
        }
    };

    private final AtomicReference<Subscription> upstream = new AtomicReference<>();
    private volatile boolean done;

    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public final void onSubscribe(Subscription s) {
        if (upstream.compareAndSet(null, s)) {
            s.request(Long.MAX_VALUE);
        } else {
            // disposed before the job started, or subscribed twice
            s.cancel();
        }
    }

    @Override
    public final void onNext(RxFFmpegProgress p) {
        if (!isDisposed()) {
            onProgress(p.progress, p.progressTime);
        }
    }

    @Override
    public final void onError(Throwable t) {
        done = true;
        if (!isDisposed()) {
            String message = t.getMessage();
            onError(message != null ? message : t.toString());
        }
    }

    @Override
    public final void onComplete() {
        done = true;
        if (!isDisposed()) {
            onFinish();
        }
    }

    @Override
    public final void dispose() {
        Subscription s = upstream.getAndSet(CANCELLED);
        if (s != CANCELLED && s != null) {
            s.cancel();
            if (!done) {
                onCancel();
            }
        }
    }

    @Override
    public final boolean isDisposed() {
        return upstream.get() == CANCELLED;
    }
}
