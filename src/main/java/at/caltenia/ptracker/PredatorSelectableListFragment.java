/*
 * Shows the strings that PredatorDataActivity returns for the "type" argument as a single-choice
 * list, checks the row given by the "index" argument, and reports each tapped row back through
 * setSelectable.
 */
package at.caltenia.ptracker;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class PredatorSelectableListFragment extends ListFragment
        implements AdapterView.OnItemClickListener {

    private Integer type;
    private int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get arguments
        type = this.getArguments().getInt("type");
        // A negative index means nothing is preselected. A missing key reads as 0 and checks the
        // first row.
        selectedIndex = this.getArguments().getInt("index");

        // return view
        return inflater.inflate(R.layout.fragment_predator_selectable_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // getListView works here because onCreateView has already returned the inflated list.
        super.onActivityCreated(savedInstanceState);

        PredatorDataActivity activity = (PredatorDataActivity) getActivity();
        String[] data = activity.getSelectableStrings(type);

        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, data));

        if (selectedIndex >= 0) {
            getListView().setItemChecked(selectedIndex, true);
        }

        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //return the selected index of selectable
        PredatorDataActivity activity = (PredatorDataActivity) getActivity();
        // The position is passed as is, so it is an index into the array from
        // getSelectableStrings.
        activity.setSelectable(type, position);
    }
}
