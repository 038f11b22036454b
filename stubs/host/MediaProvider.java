// Stand-in for the phone's gallery (the MediaStore provider, authority "media"): serves a folder of photos.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The gallery's images: every file in the subfolders of a folder, each subfolder an album. The
 * images table (content://media/external/images/media) has the columns _id, bucket_id,
 * bucket_display_name, _data and orientation; ids run from 1 in the order of the files' times, so
 * the newest has the highest. A row is content://media/external/images/media/&lt;id&gt;, and
 * opening it gives the file. A selection "column = ?" is honoured, and a sort order "_id DESC".
 */
public class MediaProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
    private static final Pattern EQUALS = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");
    private final List<File> images = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Serves the photos in the subfolders of the folder from now on. */
    public MediaProvider serve(File folder) {
        images.clear();
        File[] albums = folder.listFiles(File::isDirectory);
        for (File album : albums == null ? new File[0] : albums) {
            images.addAll(Arrays.asList(album.listFiles(File::isFile)));
        }
        images.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getPath));
        return this;
    }

    private Object[] row(int id) {
        File file = images.get(id - 1);
        int orientation = 0;
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        File album = file.getParentFile();
        return new Object[]{id, String.valueOf(album.getPath().hashCode()), album.getName(), file.getPath(), orientation};
    }

    /** The image's id from a row's Uri, or 0 for the table. */
    private int id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Integer.parseInt(last) : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        List<Object[]> rows = new ArrayList<>();
        int only = id(uri);
        for (int id = 1; id <= images.size(); id++) {
            if (only == 0 || only == id) {
                rows.add(row(id));
            }
        }
        Matcher equals = selection == null ? null : EQUALS.matcher(selection);
        if (equals != null && equals.matches()) {
            int column = Arrays.asList(COLUMNS).indexOf(equals.group(1));
            rows.removeIf(row -> !String.valueOf(row[column]).equals(selectionArgs[0]));
        }
        if (sortOrder != null && sortOrder.trim().toUpperCase().endsWith("DESC")) {
            java.util.Collections.reverse(rows);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = id(uri);
        if (id < 1 || id > images.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(images.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        int id = id(uri);
        return id < 1 || id > images.size() ? null : images.get(id - 1).getName().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The gallery is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The gallery is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The gallery is read only");
    }
}
