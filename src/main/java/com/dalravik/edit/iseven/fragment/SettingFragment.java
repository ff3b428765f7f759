/*
 * Settings screen that opens a feedback page and two policy pages, toggles a stored
 * personalized-recommendation preference, shows a provider text and loads a feed ad into a frame.
 * initViews sets each view from current state once the views are bound, and viewClick handles taps
 * on the four clickable items. The notice icon mirrors RecommendPrefs.isPersonalized(), so the
 * icon and the preference are changed together.
 */
package com.dalravik.edit.iseven.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalravik.edit.iseven.activity.FeedbackActivity;
import com.dalravik.edit.iseven.activity.PrivacyActivity;
import com.dalravik.edit.iseven.ad.AdFragment;
import com.dalravik.edit.iseven.ad.RecommendPrefs;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import premiere.audio.video.editing.R;

public class SettingFragment extends AdFragment {
    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.qib_user_notice)
    ImageView qib_user_notice;
    @BindView(R.id.fl_feed)
    FrameLayout flFeed;
    @BindView(R.id.tv_provider)
    TextView tvProvider;
    // 授权序号
    private String providerText ="粤ICP备2023133403号-3A";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_ui;
    }

    @Override
    protected void initViews() {
        // The icon is set from the stored preference before visibility is decided, so it is
        // already right whenever it is shown. The toggle is shown only when the channel string
        // resource equals one of two values; on any other channel it is GONE and cannot be tapped.
        qib_user_notice.setImageResource(RecommendPrefs.isPersonalized() ? R.mipmap.icon_set_notice_open : R.mipmap.icon_set_notice_close);
        //小米、百度渠道可见
        if ("xiaomi".equals(getString(R.string.channel)) || "baidu".equals(getString(R.string.channel))) {
            qib_user_notice.setVisibility(View.VISIBLE);
        } else {
            qib_user_notice.setVisibility(View.GONE);
        }
        // An empty provider text hides its label instead of leaving a blank line.
        if (TextUtils.isEmpty(providerText)) {
            tvProvider.setVisibility(View.GONE);
        } else {
            tvProvider.setVisibility(View.VISIBLE);
            tvProvider.setText(providerText);
        }
        showFeedAd(flFeed);
    }

    /**
     * One handler for all four items, dispatched on the view id; the 0 or 1 passed to
     * PrivacyActivity.start selects which of the two policy pages opens.
     */
    @OnClick({R.id.qib_advice, R.id.qib_private, R.id.qib_user, R.id.qib_user_notice})
    public void viewClick(View v) {
        switch (v.getId()) {
            case R.id.qib_advice:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;

            case R.id.qib_private:
                PrivacyActivity.start(getContext(), 0);
                break;

            case R.id.qib_user:
                PrivacyActivity.start(getContext(), 1);
                break;

            case R.id.qib_user_notice:
                // Flips the stored preference, switches the icon in the same branch so it matches
                // the new value, and confirms the new state with a short toast.
                if (RecommendPrefs.isPersonalized()) {
                    qib_user_notice.setImageResource(R.mipmap.icon_set_notice_close);
                    RecommendPrefs.setPersonalized(false);
                    Toast.makeText(getActivity(),"个性化推荐已关闭",Toast.LENGTH_SHORT).show();
                }else {
                    qib_user_notice.setImageResource(R.mipmap.icon_set_notice_open);
                    RecommendPrefs.setPersonalized(true);
                    Toast.makeText(getActivity(),"个性化推荐已开启",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
