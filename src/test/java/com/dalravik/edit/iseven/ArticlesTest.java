package com.dalravik.edit.iseven;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalravik.edit.iseven.activity.ArticleDetailActivity;
import com.dalravik.edit.iseven.entity.ArticleModel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import premiere.audio.video.editing.R;

/** The 音频 page's article list: the rows, and a tapped article's page after the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticlesTest {

    @Test
    public void listShowsArticlesAndTapOpensOne() throws Exception {
        MainActivity home = SettingsTest.home(1);
        RecyclerView list = home.findViewById(R.id.list1);
        List<ArticleModel> data = ArticleModel.getData();
        assertEquals(data.size(), list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertEquals(data.get(1).title, ((TextView) row.itemView.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(data.get(1).summary, ((TextView) row.itemView.findViewById(R.id.tv_summary)).getText().toString());

        row.itemView.performClick();
        FirstStartTest.idle();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, opened).setup().get();
        assertEquals(data.get(1).title, ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        String body;
        try (InputStream in = detail.getAssets().open("a1/t2.txt")) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(body, ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
    }
}
