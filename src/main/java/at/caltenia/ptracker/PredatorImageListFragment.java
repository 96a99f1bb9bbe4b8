/*
 * Lists the images of the sighting held by the host PredatorDataActivity and deletes the ones the
 * user picks. Taps mark images in the adapter. The delete button asks for confirmation, then
 * removes the selected images from the activity's data and then from the adapter, so the list and
 * the model stay in step. When the activity returns no image list, no adapter or listeners are set
 * up.
 */
package at.caltenia.ptracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import at.caltenia.predator.PredatorImage;
import at.caltenia.predator.PredatorImageListViewAdapter;

import java.util.List;

public class PredatorImageListFragment extends Fragment {

    /**
     * Created only when the activity returns a non-null image list; deleteImages relies on it.
     */
    PredatorImageListViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_predator_image_list,
                container, false);

        PredatorDataActivity activity = (PredatorDataActivity) getActivity();

        List<PredatorImage> images = activity.getPredatorImages();

        // With a null list the view is returned without an adapter or a button listener, so
        // deleteImages can't be reached from the button.
        if (images != null) {

            // build list view
            ListView imagesList = v
                    .findViewById(R.id.fragment_predator_image_list_view);

            adapter = new PredatorImageListViewAdapter(getActivity(), images);
            imagesList.setAdapter(adapter);
            //allow multiple selection
            imagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Selection state lives in the adapter, and deleteImages later asks the
                    // adapter for the selected images.
                    adapter.setSelectedImageAtIndex(position);
                }
            });

            //delete button
            ImageButton deleteButton = v.findViewById(R.id.fragment_predator_image_list_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    deleteImages();
                }
            });
        }

        return v;
    }

    /**
     * An empty selection only shows a hint. Otherwise removal waits for the user's yes in the
     * dialog.
     */
    public void deleteImages() {

        final List<PredatorImage> toDeleteImages = this.adapter.getSelectedImages();
        if (toDeleteImages.size() < 1) {
            Toast.makeText(getActivity(), getString(R.string.info_delete_images_no_selection), Toast.LENGTH_LONG).show();
        } else {

            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.info_message))
                    .setMessage(getString(R.string.info_delete_images))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            //update data model
                            PredatorDataActivity activity = (PredatorDataActivity) getActivity();
                            // The model is updated before the adapter, using the list captured
                            // when the dialog opened.
                            activity.deletePredatorImages(toDeleteImages);

                            //update listview
                            adapter.deleteSelectedImages();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }
}
