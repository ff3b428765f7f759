// Stand-in for IdealRecorder's status callback (tech.oom.idealrecorder.b, not served). Every
// call comes on the main thread: f() recording started, c(samples, length) the samples gathered
// since the last call, g() recording stopped, then b(path) the WAV file is saved or a(message)
// it could not be recorded or saved.
package tech.oom.idealrecorder;

public abstract class b {

    public void f() {
    }

    public void c(short[] data, int length) {
    }

    public void g() {
    }

    public void b(String path) {
    }

    public void a(String message) {
    }
}
