package at.caltenia.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Headers and their children in the form PredatorAbstractExpandableListViewAdapter takes them.
 */
public class ExpandableListData {

    private List<String> headers = new ArrayList<>();
    private HashMap<String, List<Object>> children = new HashMap<>();

    /**
     * Returns the index of the new header, for addChildAtIndex.
     */
    public int addHeader(String header)
    {
        headers.add(header);
        children.put(header, new ArrayList<Object>());
        return headers.size() - 1;
    }

    public void addChildAtIndex(int index, Object child)
    {
        children.get(headers.get(index)).add(child);
    }

    public List<String> getHeaders() {
        return headers;
    }

    public HashMap<String, List<Object>> getChildren() {
        return children;
    }
}
