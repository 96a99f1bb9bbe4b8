/*
 * Adapts a record's image list to thumbnail rows and tracks which images are selected. A tap on a
 * row calls setSelectedImageAtIndex; the caller reads getSelectedImages and can remove the
 * selection with deleteSelectedImages. The adapter works on the list it is given, so deletions
 * change the caller's list as well.
 */
package at.caltenia.predator;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import at.caltenia.ptracker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail rows of a record's images. Tapping a row toggles its selection, which is shown by the
 * row's background.
 */
public class PredatorImageListViewAdapter extends BaseAdapter {

    private Context context;
    private List<PredatorImage> images;
    /**
     * Holds the same image objects as the list; PredatorImage does not override equals, so
     * membership is by identity.
     */
    private List<PredatorImage> selectedImages = new ArrayList<>();

    public PredatorImageListViewAdapter(Context context, List<PredatorImage> images)
    {
        this.context = context;
        this.images = images;
    }

    public void setSelectedImageAtIndex(int index)
    {
        PredatorImage image = images.get(index);
        // remove returns true only when the image was selected, so one call deselects it and the
        // next call selects it again.
        if (!selectedImages.remove(image)) {
            selectedImages.add(image);
        }
        notifyDataSetChanged();
    }

    /**
     * A copy, so the caller may change the record's images while holding it.
     */
    public List<PredatorImage> getSelectedImages()
    {
        return new ArrayList<>(selectedImages);
    }

    public void deleteSelectedImages()
    {
        // Removes the entries from the rows only; the image files are not deleted here.
        images.removeAll(selectedImages);
        selectedImages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.predator_image_list_item, parent, false);
        }

        PredatorImage image = images.get(position);
        ((ImageView) convertView).setImageBitmap(image.getThumbnailBitmap());
        // Views are reused, so the background is set on every bind, and it is transparent when the
        // image is not selected.
        convertView.setBackgroundColor(selectedImages.contains(image)
                ? context.getResources().getColor(R.color.image_selected) : Color.TRANSPARENT);

        return convertView;
    }
}
