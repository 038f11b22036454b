/*
 * Lets the user pick between two and nine gallery images, grouped by album, and passes their
 * content URIs on to another screen. onCreate starts an AsyncTask that scans the MediaStore into
 * the albums list off the UI thread and then fills the album grid. Tapping an album hides the
 * album grid and shows an image grid fed by loadImageIds. Tapping an image adds a thumbnail with a
 * remove button to the strip and adds its URI to selectedUris, and selectedCount is kept in step
 * with both. The done button forwards selectedUris, while goBack steps from the image grid back to
 * the albums before it finishes the activity.
 */
package net.zalsano.squarenocrop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class AlbumsActivity extends android.support.v7.app.AppCompatActivity {
    private GridView albumsGrid;
    private GridView imagesGrid;
    private ProgressDialog progressDialog;
    LinearLayout imagesScroll;
    private int screenWidth;
    private int screenHeight;
    private int cellSize;
    int density;
    private int selectedCount = 0;
    TextView countText;
    /**
     * One entry per album, each a list of strings: the album name, the image count as a decimal
     * string, the file path of the first image found for that album, and one more value. The
     * adapter and the click handler read items 0 to 2 by position.
     */
    ArrayList<ArrayList<String>> albums = new ArrayList<>();
    ImageView doneButton;
    /**
     * Content URI strings of the chosen images, in tap order. selectedCount tracks its size,
     * because the remove button lowers one and removes from the other.
     */
    private ArrayList<String> selectedUris = new ArrayList<>();
    String tag = "albums_activity";
    boolean proPurchased;
    private com.facebook.ads.AdView adView;
    ViewGroup adLayout;

    /**
     * Returns the media IDs of images whose bucket display name equals title, highest ID first.
     * Returns null when title is null; an album with no matching rows gives an empty array.
     */
    private int[] loadImageIds(String title)
    {
        int[] imageIds = null;
        ArrayList<Integer> imageIdsList = new ArrayList<>();

        if(title != null)
        {
            String selection;
            selection = "bucket_display_name = ?";
            String[] selectionArgs = { title };

            String[] projection = { MediaStore.Images.Media._ID};
            // The cursor comes from managedQuery, which leaves closing it to the activity, so it
            // is not closed here.
            Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                    MediaStore.Images.Media._ID + " DESC");

            if(cursor.moveToFirst()){
                do{
                    imageIdsList.add(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                }while (cursor.moveToNext());
            }
            // Copied into a plain int array because ImagesAdapter indexes imageIds by grid
            // position and uses its length as the item count.
            imageIds = new int[imageIdsList.size()];
            for(int i = 0; i<imageIds.length; i++){
                imageIds[i] = imageIdsList.get(i);
            }
        }
        return imageIds;
    }
    public void showProgress()
    {
        // The null check keeps at most one dialog alive; hideProgress resets the field so that a
        // later call builds a new one.
        if(progressDialog == null){
            try{
                progressDialog = new ProgressDialog(AlbumsActivity.this, R.style.progress_dialog);
                progressDialog.show();
                // The custom layout is set after show(). If creating or showing the dialog throws
                // a RuntimeException, it is printed and loading goes on without a spinner.
                progressDialog.setContentView(R.layout.progress_dialog);
            }catch (RuntimeException ex){
                ex.printStackTrace();
            }
        }
    }
    public void hideProgress()
    {
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns false after going from the image grid back to the album grid, and true after
     * finishing the activity. onKeyDown passes this value on as the back key's handled flag.
     */
    public Boolean goBack()
    {
        Boolean isFinished = false;
        if(imagesGrid.getVisibility() == View.VISIBLE){
            imagesGrid.setVisibility(View.GONE);
            albumsGrid.setVisibility(View.VISIBLE);
            isFinished = false;
        }else{
            isFinished = true;
            finish();
        }
        return isFinished;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);

        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerType.APP_TRACKER);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Point size = new Point();
        // getSize needs API 13, so older devices use the deprecated getWidth and getHeight. The
        // second branch covers every remaining version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            getWindowManager().getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }else if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
            screenWidth = size.x = getWindowManager().getDefaultDisplay().getWidth();
            screenHeight = size.y = getWindowManager().getDefaultDisplay().getHeight();
        }
        // A quarter of the screen width, for example 270 px on a 1080 px wide display.
        cellSize = screenWidth / 4;

        albumsGrid = (GridView) findViewById(R.id.grid);
        imagesGrid = (GridView) findViewById(R.id.images_grid);

        doneButton = (ImageView) findViewById(R.id.done_btn);
        countText = (TextView) findViewById(R.id.count_txt);
        imagesScroll = (LinearLayout) findViewById(R.id.images_scroll);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Ads are added to ad_layout only when the isProPurchased preference is absent or false.
        // Otherwise adView stays null, which onDestroy checks.
        proPurchased = sharedPref.getBoolean("isProPurchased", false);
        adLayout = (ViewGroup) findViewById(R.id.ad_layout);

        if(!proPurchased)
        {
            //Facebook Ads
            adView = new com.facebook.ads.AdView(this, "YOUR_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_320_50);
            adLayout.addView(adView);
            adView.loadAd();
        }

        LinearLayout imagesNav = (LinearLayout) findViewById(R.id.images_nav);
        // The selection strip takes a sixth of the screen height, for example 320 px of 1920. Each
        // thumbnail added later uses the same size, so it fills the strip's height.
        imagesNav.getLayoutParams().height = screenHeight / 6;

        // The display density is truncated to an int, so 2.625 becomes 2 and 1.5 becomes 1. It
        // scales the 5-unit thumbnail padding.
        density = (int) getApplicationContext().getResources().getDisplayMetrics().density;

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (selectedCount < 2) {
                        Toast.makeText(AlbumsActivity.this, R.string.collage_less_images_alert, Toast.LENGTH_LONG).show();
                    } else {
                        // A for_what extra of 61 sends the list to CollageActivity, and any other
                        // value sends it to ScrapbookActivity. If the intent carries no extras,
                        // the NullPointerException is caught below and the activity stays open.
                        int callbackCode = getIntent().getExtras().getInt("for_what");
                        if(callbackCode == 61){
                            Intent cropIntent = new Intent(AlbumsActivity.this, CollageActivity.class);
                            cropIntent.putStringArrayListExtra("uris_list", selectedUris);
                            startActivity(cropIntent);
                        }else{
                            Intent returnIntent = new Intent(AlbumsActivity.this, ScrapbookActivity.class);
                            returnIntent.putStringArrayListExtra("uris_list", selectedUris);
                            startActivity(returnIntent);
                        }
                        // Finishing removes this picker from the back stack, so returning from the
                        // next screen does not land here.
                        finish();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Album scanning runs in doInBackground, while onPreExecute and onPostExecute run on the
        // UI thread. So the progress dialog appears before the query, and the grid adapter is
        // built only after albums is filled.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String albumName;
                    int index, columnIndex, columnIndexBucketId;
                    String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};

                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // There is no selection or sort order, so every external image row is visited
                    // once. Albums keep the order in which their first image is met.
                    Cursor cursor = managedQuery(uri, projection, null, null, null);
                    ArrayList<String> count;
                    ArrayList<String> tempArrayList;

                    if(cursor.moveToFirst()) {
                        do{
                            albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            index = -1;
                            for(ArrayList<String> tempAlbumName : albums)
                            {
                                // Only the entry's first item, the album name, is compared.
                                if(tempAlbumName.indexOf(albumName) == 0)
                                {
                                    // albums.indexOf matches by list equality, which yields the
                                    // position of the entry just matched.
                                    index = albums.indexOf(tempAlbumName);
                                    break;
                                }
                            }
                            // An album seen before only has its count raised, for example "3"
                            // becomes "4". Its stored path stays that of the first row met.
                            if(index != -1){
                                tempArrayList = albums.get(index);
                                tempArrayList.set(1, String.valueOf(Integer.parseInt(tempArrayList.get(1)) + 1));
                            }else{
                                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                columnIndexBucketId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                                String pathStr = cursor.getString(columnIndex);

                                // A new album starts at count "1" with this row's file path, which
                                // AlbumsAdapter shows as the album cover.
                                count = new ArrayList<>();
                                count.add(albumName);
                                count.add("1");
                                count.add(pathStr);
                                count.add(String.valueOf(columnIndexBucketId));
                                albums.add(count);
                            }
                        }
                        while (cursor.moveToNext());
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                AlbumsAdapter adapter = new AlbumsAdapter(AlbumsActivity.this, albums);
                albumsGrid.setAdapter(adapter);
                albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View v, int position, long id) {
                        // Images are queried on the UI thread each time an album is tapped,
                        // matched by the name in item 0.
                        int[] imageIds = loadImageIds(albums.get(position).get(0));

                        ImagesAdapter adapter = new ImagesAdapter(AlbumsActivity.this, imageIds);
                        imagesGrid.setAdapter(adapter);
                        imagesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent,
                                                    View v, int position, long id) {
                                // Nine is the cap: the body runs for counts 0 to 8, so the ninth
                                // tap still adds an image and the tenth shows the alert.
                                if(selectedCount < 9)
                                {
                                    RelativeLayout relativeContainer = new RelativeLayout(AlbumsActivity.this);
                                    relativeContainer.setLayoutParams(new RelativeLayout.LayoutParams(screenHeight / 6, screenHeight / 6));
                                    relativeContainer.setGravity(RelativeLayout.CENTER_VERTICAL);
                                    final ImageView imageView = new ImageView(AlbumsActivity.this);
                                    // The content URI is the images collection with the media ID
                                    // appended, for example ID 42 gives .../images/media/42. The
                                    // remove button later searches for this same string.
                                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageIds[position]));
                                    // The same image can be added more than once; each tap appends
                                    // another copy.
                                    selectedUris.add(String.valueOf(uri));

                                    // The tapped cell's current rendering is copied into a bitmap,
                                    // so the strip thumbnail needs no second image load.
                                    Bitmap bitmap = ImageUtils.viewToBitmap(v);
                                    ImageView deleteImage = new ImageView(AlbumsActivity.this);
                                    deleteImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                    deleteImage.setImageResource(R.drawable.ic_remove);
                                    deleteImage.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // The thumbnail is hidden rather than detached from
                                            // imagesScroll; the count and the URI list are reduced
                                            // to match.
                                            relativeContainer.setVisibility(View.GONE);
                                            selectedCount--;
                                            countText.setText(selectedCount + " / 9");
                                            // indexOf finds the first equal string, so when an
                                            // image was added twice, the earliest copy is removed.
                                            int index = selectedUris.indexOf(String.valueOf(uri));
                                            selectedUris.remove(index);
                                        }
                                    });
                                    imageView.setBackgroundColor(getResources().getColor(R.color.white_yellow));
                                    imageView.setPadding(density * 5, density * 5, density * 5, density * 5);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imageView.setImageBitmap(bitmap);
                                    relativeContainer.addView(imageView);
                                    relativeContainer.addView(deleteImage);
                                    imagesScroll.addView(relativeContainer);
                                    imageView.getLayoutParams().height = screenHeight / 6;
                                    imageView.getLayoutParams().width = screenHeight / 6;
                                    // The count is raised only after the views are added, and the
                                    // label shows it out of nine, for example "3 / 9".
                                    selectedCount++;
                                    countText.setText(selectedCount + " / 9");
                                }
                                else
                                {
                                    Toast.makeText(AlbumsActivity.this, R.string.collage_total_images_alert, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // goBack later checks this visibility to decide whether back returns to
                        // the albums or finishes.
                        albumsGrid.setVisibility(View.GONE);
                        imagesGrid.setVisibility(View.VISIBLE);
                    }
                });
                // The dialog is hidden last, once the album grid has its adapter and click
                // handler.
                hideProgress();
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_albums, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // adView exists only when ads were loaded in onCreate. It is destroyed before super while
        // the activity is going away.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled here; repeats and other keys get the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves like the back key and steps out of the image grid first.
                // The result is ignored, and the item still goes to super.
                Boolean isBack = goBack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // Screen start and stop are reported to Google Analytics in step with onStart and onStop.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    /**
     * Binds each albums entry to a cell showing its shortened name, its image count and a cover
     * image.
     */
    class AlbumsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        ArrayList<ArrayList<String>> albums;

        public AlbumsAdapter(Context context, ArrayList<ArrayList<String>> albums) {
            this.inflater = LayoutInflater.from(context);
            this.albums = albums;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder = null;

            // View holder pattern: a recycled cell already carries its holder in its tag, so
            // findViewById runs only when a cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.albums_grid_container, parent, false);
                holder = new AlbumViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.grid_text);
                holder.image = (ImageView) convertView.findViewById(R.id.grid_image);
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }
            String albumName = albums.get(position).get(0);
            // Names longer than 14 characters keep their first 11 and gain "...", so the shown
            // name is at most 14 characters; for example "Camera Uploads Folder" becomes "Camera
            // Uplo...".
            if(albumName.length() > 14){
                albumName = albumName.substring(0, 11) + "...";
            }
            // The count goes on a second line, for example "Camera\n ( 12 )".
            albumName = albumName + "\n ( " + albums.get(position).get(1) + " )";
            holder.text.setText(albumName);

            // The cover is the stored file path of the album's first row, turned into a file URI.
            Uri u = Uri.fromFile(new File(albums.get(position).get(2)));
            String decodedUri = "";
            try {
                // Uri.fromFile percent-encodes characters such as spaces; decoding turns %20 back
                // into a space before the string reaches ImageLoader.
                decodedUri = URLDecoder.decode(String.valueOf(u), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ImageLoader.getInstance().displayImage(decodedUri, holder.image);

            holder.text.setBackgroundColor(Color.BLACK);
            holder.text.setTextColor(Color.WHITE);
            return convertView;
        }
    }

    class AlbumViewHolder {
        ImageView image;
        TextView text;
    }

    /**
     * Grid adapter over media IDs: each cell loads its image through ImageLoader from the content
     * URI built from its ID.
     */
    public class ImagesAdapter extends BaseAdapter {
        int[] imageIds;
        private LayoutInflater inflater;

        public ImagesAdapter(Context context, int[] imageIds) {
            this.imageIds = imageIds;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.album_grid_image, parent, false);
                holder = new ImageViewHolder();
                assert convertView != null;
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            // Uses the same URI form as the one stored on selection, so the grid and the selected
            // list refer to an image the same way.
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageIds[position]));
            ImageLoader.getInstance().displayImage(String.valueOf(uri), holder.image);
            return convertView;
        }
    }

    class ImageViewHolder {
        ImageView image;
    }
}
