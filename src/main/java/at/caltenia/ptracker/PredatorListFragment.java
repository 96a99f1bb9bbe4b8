package at.caltenia.ptracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.caltenia.predator.PredatorCloudData;
import at.caltenia.predator.PredatorListViewAdapter;

import java.util.List;

/**
 * Shows the list of the host PredatorActivity, newest first. A tap opens PredatorDataActivity with
 * the tapped record's index in that list as "index".
 */
public class PredatorListFragment extends Fragment {

    PredatorListViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_predator_list, container, false);

        //get data from activity
        PredatorActivity pa = (PredatorActivity) getActivity();

        //get predator data from activity
        List<PredatorCloudData> data = pa.getPredatorList();

        //recreate adapter
        this.adapter = new PredatorListViewAdapter(getActivity(), data);

        ListView pdList = v.findViewById(R.id.fragment_predator_list_view);
        pdList.setAdapter(this.adapter);

        pdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //start predator data activity and send index of selected predator data
                //to predator data activity
                Intent intent = new Intent(getActivity(), PredatorDataActivity.class);

                // show selected predator data; the adapter shows the list in reverse order, so
                // the position is converted back to an index of the activity's list
                intent.putExtra("index", adapter.getCount() - 1 - position);
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * Valid only after onCreateView, which creates the adapter.
     */
    public void updateListWithData(List<PredatorCloudData> data) {
        //update list view
        this.adapter.updateData(data);
    }
}
