/*
 * Shows the archive list. A spinner appears from view creation until the host calls
 * updateSightings. Given a list, it builds an adapter and a click handler that converts the
 * displayed position, reports it to the host, and pushes PredatorAbstractFragment onto the back
 * stack. Given null, it only hides the spinner.
 */
package at.caltenia.ptracker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import at.caltenia.predator.PredatorCloudData;
import at.caltenia.predator.PredatorListViewAdapter;

import java.util.ArrayList;

public class PredatorCloudArchiveActivityFragment extends Fragment {

    private ListView archiveListView;
    private ProgressBar mProgressView;

    private PredatorListViewAdapter adapter;

    /**
     * The fragment manager needs a public no-argument constructor to recreate the fragment.
     */
    public PredatorCloudArchiveActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_predator_cloud_archive, container, false);
        archiveListView = view.findViewById(R.id.archive_list_view);
        mProgressView = view.findViewById(R.id.archive_progress);
        // The spinner stays visible until updateSightings is called.
        showProgress(true);
        return view;
    }

    public void updateSightings(ArrayList<PredatorCloudData> sightings) {
        if(sightings!=null) {
            adapter = new PredatorListViewAdapter(getActivity(), sightings);
            archiveListView.setAdapter(adapter);
            archiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // With 5 items, tapping displayed position 0 selects index 4, and position 4
                // selects index 0.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position umrechnen, da die Liste in umgekehrter Reihenfolge angezeigt wird
                    int pos = adapter.getCount()-1-position;
                    ((PredatorCloudArchiveActivity) getActivity()).setSelectedIndex(pos);
                    // Abstract Fragment anzeigen
                    PredatorAbstractFragment absFragment = new PredatorAbstractFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.predator_cloud_archive_container, absFragment);
                    // Adding to the back stack makes Back return to the list.
                    ft.addToBackStack("ArchiveAbstractBack");
                    ft.commit();
                }
            });
        }
        // Progress ends whether or not a list arrived.
        showProgress(false);
    }

    private void showProgress(final boolean show) {
        // The animated path runs on API 13 and later; older versions only switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once so the fade is seen, and set again in the listener once
            // the fade ends.
            archiveListView.setVisibility(show ? View.GONE : View.VISIBLE);
            archiveListView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    archiveListView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            archiveListView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

}
