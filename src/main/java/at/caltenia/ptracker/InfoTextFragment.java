/*
 * Inflates a header view and a text view and fills them from its arguments; the arguments bundle
 * must be set before the view is created, because getArguments is used without a null check.
 */
package at.caltenia.ptracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the "InfoHeader" and "InfoText" arguments.
 */
public class InfoTextFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_info_text, container, false);

        ((TextView) v.findViewById(R.id.info_text_header)).setText(getArguments().getString("InfoHeader"));
        ((TextView) v.findViewById(R.id.info_text_text)).setText(getArguments().getString("InfoText"));

        return v;
    }
}
