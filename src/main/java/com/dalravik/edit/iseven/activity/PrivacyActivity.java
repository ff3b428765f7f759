/*
 * Shows either the privacy policy or the user agreement in a WebView, chosen by an int intent
 * extra. The page is requested with a form POST. A reply with code 200 loads a remote page built
 * from the reply, while any other code or an error loads a bundled asset page instead. After each
 * page finishes loading, two script calls pass the app name and a company name string into the
 * page. start builds the intent that carries the choice.
 */
package com.dalravik.edit.iseven.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.dalravik.edit.iseven.base.BaseActivity;
import com.dalravik.edit.iseven.entity.ChannelIdConfig;
import com.dalravik.edit.iseven.entity.PolicyInfoModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.observers.DisposableObserver;

import j.f.i.RxHttp;
import j.f.i.RxHttpForm;

import premiere.audio.video.editing.R;

public class PrivacyActivity extends BaseActivity {
    @BindView(R.id.webView)
    WebView webView;
    @BindView(R.id.topbar)
    QMUITopBarLayout topBar;

    @Override
    protected int getLayoutId() {
        return R.layout.privacy_ui;
    }

    @Override
    protected void initViews() {
        // 0, which is also the default when the extra is missing, selects the privacy policy; any
        // other value selects the user agreement.
        int type = getIntent().getIntExtra("type", 0);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the evaluateJavascript calls made after each page load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");


        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished page, fallback assets included; the returned values are
                // ignored, as these calls only hand strings to the page's setCompany and
                // textModify functions.
                webView.evaluateJavascript("setCompany('" + getString(R.string.companyname) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
                webView.evaluateJavascript("textModify('" + getString(R.string.app_name) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });

        if (type == 0) {
            topBar.setTitle("隐私政策");
            loadPrivacyPolicy();
        } else {
            topBar.setTitle("用户协议");
            loadUserAgreement();
        }
        topBar.addLeftBackImageButton().setOnClickListener(view -> onBackClick(view));
    }

    private void loadPrivacyPolicy() {
        // Shows a loading indicator that each of the callbacks below hides again.
        showLoading("加载中...");

        RxHttpForm req = RxHttp.postForm("api/getPolicyInfo");


        // The identifier field tells the server which document is wanted; loadUserAgreement sends
        // the same value with a suffix.
        req.add("umengid", "premiere.audio.video.editing");
        req.add("channelId", ChannelIdConfig.getValue());
        // RxLife binds the subscription to this activity's lifecycle.
        req
                .asClass(PolicyInfoModel.class)
                .as(RxLife.as(this))
                .subscribe(new DisposableObserver<PolicyInfoModel>() {
                    @Override
                    public void onError(Throwable throwable) {
                        hideLoading();
                        System.out.println("onError: " + throwable.getMessage());
                        // A failed request falls back to the bundled privacy policy page.
                        webView.loadUrl("file:///android_asset/privacy_policy.html");
                    }

                    @Override
                    public void onComplete() {
                        System.out.println("onComplete");
                        hideLoading();
                    }


                    @Override
                    public void onNext(PolicyInfoModel info) {
                        System.out.println("onNext: " + info);
                        hideLoading();
                        // Only code 200 counts as success; a reply with code 404, for example,
                        // loads the bundled asset.
                        if (info.getCode() == 200) {
                            // The remote address is the policy.pageBase prefix followed by the page
                            // URL from the response.
                            webView.loadUrl(System.getProperty("policy.pageBase", "https://advert.policyhost.example/m/") + info.getObj().getPageUrl());
                        } else {
                            webView.loadUrl("file:///android_asset/privacy_policy.html");
                        }
                    }

                });
    }

    /**
     * Same flow as loadPrivacyPolicy, differing only in the identifier sent and the bundled
     * fallback page.
     */
    private void loadUserAgreement() {
        showLoading("加载中...");

        RxHttpForm req = RxHttp.postForm("api/getPolicyInfo");

        req.add("umengid", "premiere.audio.video.editing.UserRule");
        req.add("channelId", ChannelIdConfig.getValue());
        req
                .asClass(PolicyInfoModel.class)
                .as(RxLife.as(this))
                .subscribe(new DisposableObserver<PolicyInfoModel>() {
                    @Override
                    public void onError(Throwable throwable) {
                        hideLoading();
                        System.out.println("onError: " + throwable.getMessage());
                        webView.loadUrl("file:///android_asset/user_agreement.html");
                    }

                    @Override
                    public void onComplete() {
                        System.out.println("onComplete");
                        hideLoading();
                    }

                    @Override
                    public void onNext(PolicyInfoModel info) {
                        System.out.println("onNext: " + info);
                        hideLoading();
                        if (info.getCode() == 200) {
                            // The remote page address is built the same way as for the privacy
                            // policy.
                            webView.loadUrl(System.getProperty("policy.pageBase", "https://advert.policyhost.example/m/") + info.getObj().getPageUrl());
                        } else {
                            webView.loadUrl("file:///android_asset/user_agreement.html");
                        }
                    }
                });
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * type is read back in initViews: pass 0 for the privacy policy and any other value for the
     * user agreement.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
}
