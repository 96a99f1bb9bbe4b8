/*
 * Backs an ExpandableListView whose groups are header strings and whose children are looked up per
 * header in a map. Each child is rendered by its runtime type. A String gets a one-line layout, an
 * AbstractText gets a text layout, and a list of images gets a ViewPager driven by
 * AbstractImagePageAdapter. Group rows reuse convertView, while child rows are inflated anew on
 * every call. Ids are plain positions marked unstable, and no child is selectable.
 */
package at.caltenia.predator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import at.caltenia.ptracker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PredatorAbstractExpandableListViewAdapter extends BaseExpandableListAdapter{

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data per header title
    private HashMap<String, List<Object>> _listDataChild;

    /**
     * The header list and child map are stored as given. Every header must be a key of the map, or
     * getChild and getChildrenCount dereference a null list.
     */
    public PredatorAbstractExpandableListViewAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<Object>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Two-step lookup: the group position selects a header string, which then keys the child
        // list. For example, group 1 with headers [A, B] reads the list stored under B.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Stays null when the child is a list whose first element is not an image, so null is
        // returned for that child.
        View childView = null;

        final Object child = getChild(groupPosition, childPosition);

        if(child instanceof String)
        {
            String text = (String)child;

            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent and without reusing convertView, so each call builds a
            // fresh row.
            childView = inflater.inflate(R.layout.predator_abstract_item_string, null);

            TextView txtListChild = childView
                    .findViewById(R.id.predator_abstract_item_string_text);

            txtListChild.setText(text);

        }
        else if(child instanceof AbstractText)
        {
            // AbstractText yields its wrapped string through toString.
            String text = child.toString();

            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            childView = inflater.inflate(R.layout.predator_abstract_item_text, null);

            TextView txtListChild = childView
                    .findViewById(R.id.predator_abstract_item_text_text);

            txtListChild.setText(text);
        }
        else if(child instanceof List) {

            // A List child is cast to ArrayList, so it must be that concrete type. It must also be
            // non-empty, since its first element decides whether it is an image list.
            ArrayList childTmp = (ArrayList)child;
            Object imageTmp = childTmp.get(0);
            if(imageTmp instanceof PredatorImage || imageTmp instanceof CloudImage) {

                LayoutInflater inflater = (LayoutInflater) this._context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                childView = inflater.inflate(R.layout.predator_abstract_item_images, null);

                ViewPager viewPager = childView
                        .findViewById(R.id.predator_abstract_item_images_view_pager);

                // The list may hold CloudImage items too, which the page adapter handles.
                AbstractImagePageAdapter abstractImagePageAdapter = new AbstractImagePageAdapter(_context, childTmp);
                // Each call creates a new page adapter over the same list, so the pager pages
                // through its images in list order.
                viewPager.setAdapter(abstractImagePageAdapter);
            }

        }
        else
        {
            // Children of any other type produce no view.
            return null;
        }

        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // Group rows reuse the offered convertView and only inflate the header layout when none is
        // given.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.predator_abstract_group, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.predator_abstract_group_text);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they do not stay attached to items when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
