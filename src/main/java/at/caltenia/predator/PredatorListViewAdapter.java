/*
 * Shows sighting records as one text row each, in the reverse order of the list it holds;
 * updateData swaps in a new list and redraws.
 */
package at.caltenia.predator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists records by getNameForListView, newest first: the data is kept in saving order, so the
 * last record is shown in the first row.
 */
public class PredatorListViewAdapter extends BaseAdapter {

    private Context context;
    private List<PredatorCloudData> data;

    public PredatorListViewAdapter(Context context, List<PredatorCloudData> data)
    {
        this.context = context;
        this.data = data;
    }

    public void updateData(List<PredatorCloudData> data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Maps a row to a list index backwards: with 3 records, row 0 is index 2 and row 2 is
        // index 0.
        return data.get(data.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        // The row position, not the record's index in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when no view is reused; a reused row just gets new text.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        ((TextView) convertView).setText(((PredatorCloudData) getItem(position)).getNameForListView());

        return convertView;
    }
}
