/*
 * Fetches a remote store's catalogue, downloads a tapped pack's files, then records the pack.
 * onCreate fetches the catalogue off the main thread. It keeps the parsed array in catalogue and
 * shows a separate copy whose cover and thumb paths are made absolute with the store address. A
 * tap passes the entry at that position to download, which writes every listed file, and then
 * record stores the entry in preferences and finishes with its id. A failure in either background
 * step shows a toast and leaves the screen open.
 */
package net.zalsano.squarenocrop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The pack store of one store_type ("stickers", "backgrounds", "pips" or "borders"). It lists the
 * store's catalogue of that type, <store_url><type>.json, a JSON array of packs whose "files" are
 * paths relative to the store. A tapped pack's files are downloaded to the same paths under
 * getFilesDir(), its entry (without "files") is added to the preference "<type>_store_in", and its
 * id returns under "result".
 */
public class StoreActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Read from the intent in onCreate; it names both the catalogue file and the preference key.
     */
    private String storeType;
    private String storeUrl;
    /**
     * The catalogue as parsed, with paths relative to the store; the item click reads it by grid
     * position, which lines up because the shown copy keeps the same order.
     */
    private JSONArray catalogue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        storeType = getIntent().getStringExtra("store_type");
        storeUrl = getString(R.string.store_url);
        final GridView grid = (GridView) findViewById(R.id.store_grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                download(catalogue.optJSONObject(position));
            }
        });

        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                try {
                    // Any failure here, whether network, status or JSON, reaches the catch and
                    // returns null, and onPostExecute turns that into the store_failed toast.
                    String text = new String(fetch(storeType + ".json"), "UTF-8");
                    catalogue = new JSONArray(text);
                    // The grid loads each pack's cover or thumb from the store; the entries
                    // recorded keep the paths.
                    JSONArray packs = new JSONArray(text);
                    for (int i = 0; i < packs.length(); i++) {
                        JSONObject pack = packs.getJSONObject(i);
                        for (String key : new String[]{"cover", "thumb"}) {
                            if (pack.has(key)) {
                                // Only keys that are present are rewritten; for example, a cover
                                // of "a/c.png" becomes store_url followed directly by "a/c.png".
                                pack.put(key, storeUrl + pack.getString(key));
                            }
                        }
                    }
                    return packs;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONArray packs) {
                if (packs == null) {
                    Toast.makeText(StoreActivity.this, R.string.store_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                grid.setAdapter(new StoreItemAdapter(StoreActivity.this, packs, storeType));
            }
        }.execute();
    }

    /** The store's file at the path. */
    private byte[] fetch(String path) throws IOException {
        // The address is store_url and the relative path joined with nothing between them.
        HttpURLConnection connection = (HttpURLConnection) new URL(storeUrl + path).openConnection();
        try {
            // Any status other than 200 throws an IOException carrying the path and the code, so
            // callers handle it the same way as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + ": " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream; the whole body is held in
            // memory before it is returned.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toByteArray();
        } finally {
            // disconnect runs whether the read succeeded or threw.
            connection.disconnect();
        }
    }

    private void download(final JSONObject pack) {
        // The progress indicator shown here is hidden in onPostExecute on both outcomes.
        ImageUtils.showProgress(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // A pack without a files array throws JSONException and counts as a failed
                    // download.
                    JSONArray files = pack.getJSONArray("files");
                    for (int i = 0; i < files.length(); i++) {
                        byte[] body = fetch(files.getString(i));
                        File file = new File(getFilesDir(), files.getString(i));
                        // mkdirs creates every folder that the relative path names, so nested
                        // paths such as folder/name.png can be written.
                        file.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(body);
                        out.close();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                ImageUtils.hideProgress();
                if (!done) {
                    Toast.makeText(StoreActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                // record runs on the main thread, and only after every file was written.
                record(pack);
            }
        }.execute();
    }

    /** Adds the pack's entry to the store's preference, once, and returns its id. */
    private void record(JSONObject pack) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String key = storeType + "_store_in";
            // The preference holds a JSON array as a string; when the key is missing, it starts
            // from an empty array.
            JSONArray storeIn = new JSONArray(prefs.getString(key, "[]"));
            String id = pack.getString("id");
            boolean known = false;
            for (int i = 0; i < storeIn.length(); i++) {
                // The loop checks every entry with |= rather than stopping at the first match; a
                // stored entry without an id throws, and the catch then shows the toast.
                known |= id.equals(storeIn.getJSONObject(i).getString("id"));
            }
            if (!known) {
                // Copying through toString lets files be removed from the stored entry while the
                // catalogue's object stays as it was.
                JSONObject entry = new JSONObject(pack.toString());
                entry.remove("files");
                storeIn.put(entry);
                prefs.edit().putString(key, storeIn.toString()).apply();
            }
            // A pack that is already recorded is not added again but still returns its id, so
            // downloading it a second time rewrites its files and reports success.
            setResult(RESULT_OK, new Intent().putExtra("result", id));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns RESULT_CANCELED with no result extra.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
