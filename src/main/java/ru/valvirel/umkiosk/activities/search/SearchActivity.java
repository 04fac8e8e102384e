/*
 * Runs a search on the app's search index each time the edit field fires an editor action, and
 * lists the results as thumbnail, issue label and snippet. Only one search is live at a time,
 * because a new action disposes the previous subscription and clears the list first. When the
 * intent carries a vendor path, the search is narrowed to that vendor.
 */
package ru.valvirel.umkiosk.activities.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import ru.valvirel.discovery.R;
import ru.valvirel.umkiosk.activities.BaseActivity;
import ru.valvirel.umkiosk.library.BookFolder;
import ru.valvirel.umkiosk.search.SearchResult;

/**
 * Searches the pages of the downloaded issues, in one vendor when the kiosk names one; a picked
 * result goes back to the kiosk as result 2234 with its vendor and issue paths.
 */
public class SearchActivity extends BaseActivity implements TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener {

    /**
     * Null when the intent has no vendor path, and then every vendor is searched.
     */
    private String vendorPath;
    private ArrayAdapter<SearchResult> resultAdapter;
    private Disposable searching;

    public static Intent newIntent(Context context, String vendorPath) {
        return new Intent(context, SearchActivity.class).putExtra("ru.valvirel.umkiosk.VendorPath", vendorPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        vendorPath = getIntent().getStringExtra("ru.valvirel.umkiosk.VendorPath");

        // R.layout.searchline must contain the three views that getView looks up.
        resultAdapter = new ArrayAdapter<SearchResult>(this, R.layout.searchline) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and every field is set again so that no old result
                // shows through.
                View line = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.searchline, parent, false);
                SearchResult result = getItem(position);
                ((ImageView) line.findViewById(R.id.searchThumbImage))
                        .setImageBitmap(BitmapFactory.decodeFile(result.getThumbnail().getPath()));
                ((TextView) line.findViewById(R.id.searchTitleText)).setText(result.getIssue().getLabel());
                ((TextView) line.findViewById(R.id.searchSnippetText)).setText(result.getSnippet());
                return line;
            }
        };
        ListView resultList = (ListView) findViewById(R.id.searchListView);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);
        ((EditText) findViewById(R.id.searchEditText)).setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Without this, a slower earlier search could still add its results after the list was
        // cleared.
        if (searching != null)
            searching.dispose();
        resultAdapter.clear();

        String query = view.getText().toString();
        Observable<SearchResult> found = vendorPath == null
                ? app.getSearchIndex().search(query, 16)
                : app.getSearchIndex().searchInVendor(query, vendorPath, 16);
        // The index answers on an io thread; the list is filled on the main thread. A query the
        // index can't match (no word of three letters) leaves the list empty.
        searching = found.toList().subscribe(
                results -> runOnUiThread(() -> resultAdapter.addAll(results)),
                e -> Log.w("umkiosk", "Search failed: " + e.getMessage()));
        // Returning true marks the action as handled, so the keyboard's default action does not
        // run.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookFolder issue = resultAdapter.getItem(position).getIssue();
        Intent data = new Intent();
        data.putExtra("ru.valvirel.umkiosk.VendorPath", issue.getLocation().getSubdir());
        data.putExtra("ru.valvirel.umkiosk.IssuePath", issue.getCollection());
        // The kiosk has to look for result code 2234; RESULT_OK is not used.
        setResult(2234, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops a search still running, so its callback cannot fill the adapter after the activity
        // is gone.
        if (searching != null)
            searching.dispose();
        super.onDestroy();
    }
}
