/*
 * Lets the user pick locally stored sightings to send to the cloud. setSightings gets the sendable
 * list from the host PredatorActivity, shows the names in a multiple-choice list and clears the
 * selection. Each tap toggles that sighting's storage id in the selection. The send button asks
 * for confirmation, then hands the ids to the host, which starts the send activity.
 */
package at.caltenia.ptracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import at.caltenia.predator.PredatorCloudData;

import java.util.ArrayList;
import java.util.List;

public class PredatorCloudSendListFragment extends Fragment {

    private ListView sightingsList;
    private Button sendButton;

    /**
     * Indexed like the displayed rows, so a tapped position picks the matching sighting.
     */
    private List<PredatorCloudData> selectableSightings;
    /**
     * Holds storage ids, not list positions.
     */
    private ArrayList<Integer> selectedSightings;

    public PredatorCloudSendListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_predator_cloud_send_list, container, false);

        sendButton = view.findViewById(R.id.sightings_send_cloud_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSelectedSightings();
            }
        });

        sightingsList = view.findViewById(R.id.sightings_send_cloud_list);

        setSightings();

        return view;
    }

    public void setSightings() {
        // The selection is replaced on every call, so a refresh from the host's onResume drops
        // earlier picks together with the rebuilt adapter.
        selectedSightings = new ArrayList<>();

        selectableSightings = ((PredatorActivity) getActivity()).getSendAblePredatorList();

        if(selectableSightings.size()>0) {
            // String Array bauen
            String[] sightingsListStrings = new String[selectableSightings.size()];
            for (int idx = 0; idx < selectableSightings.size(); idx++) {
                sightingsListStrings[idx] = selectableSightings.get(idx).getNameForListView();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, sightingsListStrings);
            sightingsList.setAdapter(adapter);

            sightingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    addSightingAtIndex(position);
                }
            });

            sendButton.setVisibility(View.VISIBLE);
            sightingsList.setVisibility(View.VISIBLE);
        } else {
            // With nothing to send, the list and button are hidden and a toast explains why.
            sendButton.setVisibility(View.INVISIBLE);
            sightingsList.setVisibility(View.INVISIBLE);
            CharSequence message = getString(R.string.error_sightings_send_cloud_no_sightings);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Toggles the pick: tapping a sighting with storage id 7 adds 7, and tapping it again removes
     * 7.
     */
    public void addSightingAtIndex(int position) {
        PredatorCloudData selectedData = selectableSightings.get(position);
        if(selectedData!=null) {
            // The boxed Integer makes remove below take the remove-by-value overload, not
            // remove-by-index.
            Integer selectedItem = selectedData.getStorageid().intValue();
            if (selectedSightings.contains(selectedItem)) {
                selectedSightings.remove(selectedItem);
            } else {
                selectedSightings.add(selectedItem);
            }
        }
        else {
            Log.e("Add Sighting", "Error: Predator not found at index "+position);
        }
    }

    public void sendSelectedSightings() {
        // Sending with nothing selected only shows a toast.
        if(selectedSightings.size() < 1) {
            CharSequence message = getString(R.string.error_sightings_send_cloud_no_selection);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
        else {
            // Rückfrage ob wirklich gesendet werden soll
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.info_message))
                    .setMessage(getString(R.string.info_send_sightings))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            doSendSelectedSightings();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * The selection list is passed to the host as it is.
     */
    public void doSendSelectedSightings() {
        // Sichtungen an die Activity senden
        ((PredatorActivity) getActivity()).startSendSelectedSightings(selectedSightings);
    }
}
