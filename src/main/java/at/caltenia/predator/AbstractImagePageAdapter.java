/*
 * Supplies a ViewPager with one page per entry of an image list. An entry is either a
 * PredatorImage, shown from its thumbnail bitmap, or a CloudImage, fetched from its URL in the
 * background. instantiateItem inflates the page, fills its ImageView and adds the page to the
 * container. It returns the page view itself as the key, which isViewFromObject compares by
 * identity and destroyItem removes. Cloud pages show a loading drawable until DownloadImageTask
 * replaces it on the UI thread.
 */
package at.caltenia.predator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.caltenia.ptracker.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class AbstractImagePageAdapter extends PagerAdapter{

    Context context;
    /**
     * Entries may be PredatorImage or CloudImage objects, because the constructor takes a raw
     * list.
     */
    ArrayList<PredatorImage> images;

    public AbstractImagePageAdapter(Context context, ArrayList images)
    {
        this.context = context;
        this.images = images;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The context must be an Activity, since the layout inflater is reached through this cast.
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.predator_abstract_item_image, container, false);

        ImageView imageView = view.findViewById(R.id.predator_abstract_item_image_imageview);

        // Read as Object so the instanceof checks can tell the two entry kinds apart; an entry of
        // neither kind leaves the page blank.
        Object imageTmp = images.get(position);

        if(imageTmp instanceof PredatorImage)
        {
            PredatorImage image = (PredatorImage) imageTmp;
            Bitmap bitmap = image.getThumbnailBitmap();

            // A missing thumbnail also leaves the page blank.
            if(bitmap != null)
            {
                imageView.setImageBitmap(bitmap);
            }
        }
        else if(imageTmp instanceof CloudImage)
        {
            imageView.setImageDrawable(context.getResources().getDrawable(R.mipmap.loading));
            CloudImage image = (CloudImage)imageTmp;
            new DownloadImageTask(imageView).execute(image.getUrl());
        }



        container.addView(view);

        return view;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // Any failure while opening or decoding is logged and yields a null bitmap.
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a null result clears the loading drawable and leaves an empty
            // page.
            bmImage.setImageBitmap(result);
        }
    }

}
