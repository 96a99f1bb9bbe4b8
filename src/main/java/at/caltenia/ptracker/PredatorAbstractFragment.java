/*
 * Shows a record summary as an expandable list with all groups open, taking the data from its host
 * activity.
 */
package at.caltenia.ptracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import at.caltenia.predator.PredatorAbstractExpandableListViewAdapter;
import at.caltenia.tools.ExpandableListData;

/**
 * Summary of one record: the getSightingExpandableListData of its host, PredatorDataActivity or
 * PredatorCloudArchiveActivity, with every group open.
 */
public class PredatorAbstractFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_predator_abstract, container, false);

        ExpandableListData data;
        // Any host other than PredatorDataActivity is cast to PredatorCloudArchiveActivity, so
        // only those two hosts are supported.
        if (getActivity() instanceof PredatorDataActivity) {
            // Built from the host's current record, unsaved edits included.
            data = ((PredatorDataActivity) getActivity()).getSightingExpandableListData();
        } else {
            data = ((PredatorCloudArchiveActivity) getActivity()).getSightingExpandableListData();
        }

        ExpandableListView listView = v.findViewById(R.id.predator_abstract_list);
        listView.setAdapter(new PredatorAbstractExpandableListViewAdapter(getActivity(), data.getHeaders(), data.getChildren()));
        // Expands each group once at creation, so the summary is shown fully open.
        for (int i = 0; i < data.getHeaders().size(); i++) {
            listView.expandGroup(i);
        }

        return v;
    }
}
