package net.zalsano.squarenocrop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The grid of a sticker folder: assets/stickers/<folder>/<name> for the built-in packs, or
 * <filesDir>/<folder>/<name> for the store's.
 */
public class StickerAdapter extends BaseAdapter {
    private final Context context;
    private final String[] names;
    private final String folder;
    private final boolean fromAssets;

    public StickerAdapter(Context context, String[] names, String folder, boolean fromAssets) {
        this.context = context;
        this.names = names;
        this.folder = folder;
        this.fromAssets = fromAssets;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a cell this adapter made earlier, so the cast holds; null
        // means a new cell has to be made.
        ImageView thumbnail = (ImageView) convertView;
        if (thumbnail == null) {
            thumbnail = new ImageView(context);
            // The side is a sixth of the screen width, so a screen 1080 px wide gives cells 180 px
            // square; it is set only on new cells, because reused cells keep their layout
            // parameters.
            int size = context.getResources().getDisplayMetrics().widthPixels / 6;
            thumbnail.setLayoutParams(new AbsListView.LayoutParams(size, size));
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        String address = fromAssets ? "assets://stickers/" + folder + "/" + names[position]
                : "file:///" + context.getFilesDir().getAbsolutePath() + "/" + folder + "/" + names[position];
        ImageLoader.getInstance().displayImage(address, thumbnail);
        return thumbnail;
    }
}
