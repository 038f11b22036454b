package net.zalsano.squarenocrop;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

/**
 * The launcher screen: one button for each editor that it starts. The editors that work on one
 * photo open with the photo that the user picks, under "image_uri"; the collage and the scrapbook
 * open through the album picker.
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity {

    /** Request codes of the photo picks, one for each screen that the photo opens. */
    private static final int PICK_FOR_SQUARE = 1;
    private static final int PICK_FOR_PIP = 2;
    private static final int PICK_FOR_FILTER = 3;
    /** What the album picker's Done opens: the collage, or (any other value) the scrapbook. */
    private static final int FOR_COLLAGE = 61;
    private static final int FOR_SCRAPBOOK = 62;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.square_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(PICK_FOR_SQUARE);
            }
        });
        findViewById(R.id.pip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(PICK_FOR_PIP);
            }
        });
        findViewById(R.id.collage_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAlbumPhotos(FOR_COLLAGE);
            }
        });
        findViewById(R.id.scrapbook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAlbumPhotos(FOR_SCRAPBOOK);
            }
        });
        findViewById(R.id.filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(PICK_FOR_FILTER);
            }
        });
    }

    private void pickAlbumPhotos(int forWhat) {
        startActivity(new Intent(this, AlbumsActivity.class).putExtra("for_what", forWhat));
    }

    private void pickPhoto(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Class<?> screen;
        switch (requestCode) {
            case PICK_FOR_SQUARE:
                screen = DashActivity.class;
                break;
            case PICK_FOR_PIP:
                screen = PipActivity.class;
                break;
            case PICK_FOR_FILTER:
                screen = FilterActivity.class;
                break;
            default:
                return;
        }
        startActivity(new Intent(this, screen).putExtra("image_uri", data.getData()));
    }
}
