/*
 * Crops one image and hands the result back to the calling screen. onCreate loads the bitmap for
 * the image_uri extra, finds its rotation, shows it in a CropImageView with guidelines, and wires
 * ratio buttons that lock or free the crop frame. The done button and the done menu item both save
 * the cropped bitmap through ImageUtils.saveBitmap and return the saved value under "result" with
 * RESULT_OK. The back button and the home arrow return RESULT_CANCELED with no data.
 */
package net.zalsano.squarenocrop;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImageView;

/**
 * The silenced deprecation warning comes from managedQuery, which the orientation lookup uses.
 */
@SuppressWarnings("deprecation")
public class CropActivity extends android.support.v7.app.AppCompatActivity {
    CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        cropView = (CropImageView) findViewById(R.id.CropImageView);
        ImageView doneBtn = (ImageView) findViewById(R.id.done_btn);
        ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
        TextView freeCropBtn = (TextView) findViewById(R.id.free_crop_btn);
        TextView crop11Btn = (TextView) findViewById(R.id.crop_11_btn);
        TextView crop43Btn = (TextView) findViewById(R.id.crop_43_btn);
        TextView crop169Btn = (TextView) findViewById(R.id.crop_169_btn);
        TextView crop34Btn = (TextView) findViewById(R.id.crop_34_btn);
        TextView crop916Btn = (TextView) findViewById(R.id.crop_916_btn);

        Bundle extras = getIntent().getExtras();
        // The caller must pass the image as a Parcelable Uri under image_uri; if the intent has no
        // extras, this line throws.
        Uri uri = extras.getParcelable("image_uri");

        // The bitmap is loaded synchronously, so onCreate waits until it is decoded before handing
        // it to the crop view.
        Bitmap source = ImageLoader.getInstance().loadImageSync(String.valueOf(uri));

        int rotation = 0;
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        // The MediaStore orientation column gives the rotation in degrees, for example 90; a null
        // or empty cursor leaves it at 0.
        Cursor cur = managedQuery(uri, orientationColumn, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            rotation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
        }
        // Zero also stands for no MediaStore value, so the orientation is looked up again from the
        // URI's path through ImageUtils.
        if(rotation == 0){
            rotation = ImageUtils.getOrientation(CropActivity.this, uri.getPath());
        }

        cropView.setImageBitmap(source);
        // The bitmap is set before rotating so that the rotation applies to this image; for
        // example, 90 swaps the displayed width and height.
        cropView.rotateImage(rotation);
        cropView.setAspectRatio(10, 10);
        cropView.setGuidelines(CropImageView.Guidelines.ON);

        freeCropBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Free crop stores an equal ratio and then unlocks it, so the frame can be dragged
                // to any shape.
                cropView.setAspectRatio(10, 10);
                cropView.setFixedAspectRatio(false);
            }
        });
        crop11Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each fixed button locks the ratio and then sets it; for example, 16, 9 keeps the
                // frame 16 units wide for every 9 high.
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(1, 1);
            }
        });
        crop43Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(4, 3);
            }
        });
        crop169Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(16, 9);
            }
        });
        crop34Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(3, 4);
            }
        });
        crop916Btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(9, 16);
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The cropped bitmap is written out by ImageUtils.saveBitmap, and its return value
                // becomes the "result" extra delivered to the caller's onActivityResult.
                returnIntent.putExtra("result", ImageUtils.saveBitmap(CropActivity.this, cropView.getCroppedImage()));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Cancelling sets RESULT_CANCELED with an empty intent, so the caller gets no
                // "result" extra.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow cancels in the same way as the back button.
        if (item.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }else{
            switch (item.getItemId()) {
                // Follows the same save-and-return path as the done button.
                case R.id.crop_done_btn:
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", ImageUtils.saveBitmap(CropActivity.this, cropView.getCroppedImage()));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        // Home and done are reported as handled; other items have already returned the result from
        // super.
        return true;
    }

    private int aspectRatioX = 10, aspectRatioY = 10;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Reads the keys written in onSaveInstanceState; a missing key gives the Bundle default of
        // 0.
        aspectRatioX = state.getInt("ASPECT_RATIO_X");
        aspectRatioY = state.getInt("ASPECT_RATIO_Y");
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putInt("ASPECT_RATIO_X", aspectRatioX);
        state.putInt("ASPECT_RATIO_Y", aspectRatioY);
    }
}
