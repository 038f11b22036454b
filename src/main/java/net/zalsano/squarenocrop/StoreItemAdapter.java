/*
 * Fills a list of store items from a JSONArray, one JSON object per row. Each row loads an image
 * through the shared Universal Image Loader instance, showing the progress bar from the start to
 * the end of the load, and sets a type label. itemType, fixed at construction, chooses both the
 * loading placeholder and the JSON key that gives the image address. Rows are recycled through
 * ItemViewHolder stored as the view tag.
 */
package net.zalsano.squarenocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemAdapter extends BaseAdapter {

    /**
     * One JSON object per row; getCount follows its length.
     */
    JSONArray items;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    private Context context;
    private String itemType;
    public StoreItemAdapter(Context context, JSONArray items, String itemType){
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.itemType = itemType;
        // Stickers and backgrounds get a different loading placeholder; both choices cache in
        // memory and on disk and decode as RGB_565.
        if(itemType.equals("stickers") || itemType.equals("backgrounds")){
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.store_loading)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }else {
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.square_loading)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
    }
    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the JSON object.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row gets them back
        // from its tag.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_store, parent, false);
            holder = new ItemViewHolder();
            assert convertView != null;
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.item_store);
            holder.typeLabel = (TextView)convertView.findViewById(R.id.item_type_txt);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
            convertView.setTag(holder);
        }else {
            holder = (ItemViewHolder)convertView.getTag();
        }
        try {
            Log.i("adapter", itemType);
            JSONObject json;
            json = items.getJSONObject(position);
            // Stickers and backgrounds show their "cover" image, every other type its "thumb"
            // image.
            if(itemType.equals("stickers") || itemType.equals("backgrounds")){
                // The listener shows the progress bar while loading and hides it on success or
                // failure.
                ImageLoader.getInstance().displayImage(json.getString("cover"), holder.thumbnail, displayOptions, new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
            }else {
                ImageLoader.getInstance().displayImage(json.getString("thumb"), holder.thumbnail, displayOptions, new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
            }
            // Reading "type" throws JSONException when the key is missing, which skips the label
            // lines below; its value is not used, and every row that gets this far is labeled
            // Free.
            json.getString("type");
            holder.typeLabel.setTextColor(Color.parseColor("#001DB1"));
            holder.typeLabel.setBackgroundResource(R.drawable.store_free_border);
            holder.typeLabel.setText("Free");
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        return convertView;
    }

}
