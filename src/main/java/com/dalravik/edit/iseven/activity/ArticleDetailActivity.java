package com.dalravik.edit.iseven.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalravik.edit.iseven.base.BaseActivity;
import com.dalravik.edit.iseven.entity.ArticleModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import premiere.audio.video.editing.R;

/**
 * Shows one article: its title, its image and its body, read from the article's asset file.
 */
public class ArticleDetailActivity extends BaseActivity {
    /**
     * initViews reads this extra back with getSerializableExtra, so the article must be put in as
     * a Serializable.
     */
    private static final String EXTRA_ARTICLE = "article";

    public static void start(Context context, ArticleModel article) {
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra(EXTRA_ARTICLE, article);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_article_detail;
    }

    @Override
    protected void initViews() {
        QMUITopBarLayout topBar = findViewById(R.id.topBar);
        topBar.setTitle("文章详情");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());

        ArticleModel article = (ArticleModel) getIntent().getSerializableExtra(EXTRA_ARTICLE);
        // Without an article there is nothing to show, so the screen closes. The return keeps the
        // lines below from reading a null article.
        if (article == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_title)).setText(article.title);
        ImageView image = findViewById(R.id.iv_image);
        Glide.with(this).load(article.img).into(image);
        ((TextView) findViewById(R.id.tv_content)).setText(readAsset(article.filePath));
    }

    /**
     * The asset's text as UTF-8, or an empty string when it cannot be read.
     */
    private String readAsset(String path) {
        // A missing or empty path gives an empty body rather than an attempt to open the asset.
        if (path == null || path.isEmpty()) {
            return "";
        }
        try (InputStream in = getAssets().open(path)) {
            // The whole file is gathered in 8 KB chunks until read returns -1.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once, after every byte is in, keeps a multi-byte UTF-8 character from being
            // split between two reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
