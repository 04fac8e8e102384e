/*
 * Lists the issue's page folders, then builds one web view and one thumbnail for each and lets a
 * ViewPager switch between them. All web views are created up front and kept in pageViews. The
 * adapter loads a page the first time it is shown and adds the same view again later, so swiping
 * back does not reload it. Every page change rewrites pos.txt, and onCreate restores the pager's
 * position from that file.
 */
package ru.valvirel.umkiosk.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.viewer.LinkClickClient;
import ru.valvirel.umkiosk.library.BookFolder;
import ru.valvirel.umkiosk.util.FileUtils;
import ru.valvirel.umkiosk.views.BorderedViewPager;
import ru.valvirel.umkiosk.views.ReaderWebView;

/**
 * Shows an unpacked issue one page at a time, with a strip of page thumbnails underneath. The
 * current page number (1 is the first page) is kept in the slot folder's pos.txt and handed back
 * to the kiosk through app.readerResult when the reader closes.
 */
public class UMReaderActivity extends BaseActivity {

    private String issueDir;
    /**
     * Absolute page folder paths, sorted; index i matches pageViews and the i-th thumbnail.
     */
    private final List<String> pages = new ArrayList<String>();
    private final List<ReaderWebView> pageViews = new ArrayList<ReaderWebView>();
    private BorderedViewPager pager;
    // Stays 0 when the issue has no pages, so closing then changes nothing in the kiosk.
    private int page = 0;

    /**
     * issueDir is the slot folder that holds issue/ and pos.txt.
     */
    public static Intent newIntent(Context context, String issueDir, BookFolder issue) {
        return new Intent(context, UMReaderActivity.class).putExtra("issueDir", issueDir);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issueDir = getIntent().getStringExtra("issueDir");

        // One folder a page, in name order; issue.plist and other files are not pages.
        File[] files = new File(issueDir + "/issue").listFiles();
        if (files != null) {
            // File order compares path names as text, so a folder named 10 sorts before 2 unless
            // the names are zero-padded.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory())
                    pages.add(file.getAbsolutePath());
            }
        }
        // With no pages the activity closes before any layout is set.
        if (pages.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.reader);
        LinearLayout thumbLayout = (LinearLayout) findViewById(R.id.readerThumbLayout);
        for (int i = 0; i < pages.size(); i++) {
            ReaderWebView webView = new ReaderWebView(this);
            webView.setWebViewClient(new LinkClickClient(this));
            pageViews.add(webView);

            final int index = i;
            ImageView thumb = new ImageView(this);
            thumb.setAdjustViewBounds(true);
            thumb.setImageURI(Uri.fromFile(new File(pages.get(i) + "/thumb.jpg")));
            // pager is assigned below, before any click can arrive, so the lambda reads it at
            // click time.
            thumb.setOnClickListener(view -> pager.setCurrentItem(index));
            // Thumbnails fill the strip's height and keep their aspect ratio through
            // adjustViewBounds.
            thumbLayout.addView(thumb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        pager = (BorderedViewPager) findViewById(R.id.readerPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ReaderWebView webView = pageViews.get(position);
                // loaded is set once, so a page the adapter destroys and instantiates again keeps
                // its content.
                if (!webView.loaded) {
                    // Loads the language variant, such as index_ru.html, when that file exists.
                    webView.loadUrl("file://" + pathResolver.resolvePath(pages.get(position) + "/index.html"));
                    webView.loaded = true;
                }
                // The same view instance comes back each time, so destroyItem must have removed it
                // first, because adding a view that still has a parent throws.
                container.addView(webView);
                return webView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stored 1-based, so position 0 is saved as 1.
                page = position + 1;
                FileUtils.writeText(issueDir + "/pos.txt", "" + page);
            }
        });
        // A missing or unreadable pos.txt gives -1; the pager keeps the item within its pages.
        pager.setCurrentItem(FileUtils.readFirstInt(new File(issueDir + "/pos.txt")) - 1, false);
        // Read back from the pager so that page holds the clamped value; for example, pos.txt
        // holding 9 with 5 pages gives 5.
        page = pager.getCurrentItem() + 1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing pause reports, so leaving for another app changes nothing in the kiosk.
        if (isFinishing())
            app.readerResult = page;
    }
}
