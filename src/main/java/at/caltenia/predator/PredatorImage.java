package at.caltenia.predator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

/**
 * Photo file of a record in the app's own pictures folder. Records store only the file name.
 */
public class PredatorImage {

    private static final int THUMBNAIL_SIZE = 200;

    private File file;

    /**
     * A new, unique file name for the camera to write to. The file itself does not exist yet.
     */
    public PredatorImage(Context context)
    {
        this(context, "IMG_" + UUID.randomUUID() + ".jpg");
    }

    public PredatorImage(Context context, String filename)
    {
        file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
    }

    /**
     * Null when the file is missing or no picture.
     */
    public Bitmap getThumbnailBitmap()
    {
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(getAbsolutePath()), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    public boolean checkOK()
    {
        return file.exists();
    }

    public boolean delete()
    {
        return file.delete();
    }

    public String getFilename()
    {
        return file.getName();
    }

    public String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }
}
