// Stand-in for RxHttp's form request (j.f.i): collects form fields with add(key, value) and, on
// asClass(type), posts them with OkHttp to the API base address (ApiConfig.baseUrl, or the system
// property "api.baseUrl" when set) and parses the JSON answer with Gson. The call runs on an io
// thread, its result reaches the observer on the main thread, and disposing cancels the call.
package j.f.i;

import com.dalravik.edit.iseven.entity.ApiConfig;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RxHttpForm {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private static final Gson GSON = new Gson();

    private final String path;
    private final FormBody.Builder form = new FormBody.Builder();

    RxHttpForm(String path) {
        this.path = path;
    }

    /** Adds a form field; a null value is sent as an empty one. */
    public RxHttpForm add(String key, Object value) {
        form.add(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.<T>create(emitter -> {
            Request request = new Request.Builder().url(url()).post(form.build()).build();
            Call call = CLIENT.newCall(request);
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " " + response.message());
                }
                T result = GSON.fromJson(body.string(), type);
                if (result == null) {
                    throw new IOException("empty response");
                }
                emitter.onNext(result);
                emitter.onComplete();
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private String url() {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = System.getProperty("api.baseUrl", ApiConfig.baseUrl);
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }
}
