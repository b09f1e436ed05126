/*
 * Feeds an expandable list from a list of group titles and a map from each title to its child
 * strings. A group position indexes the title list, and that title is the key used to find the
 * children in the map. Rows are inflated only when convertView is null; otherwise the reused view
 * just gets new text.
 */
package it.brinobex.tracking_online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

// Adapter delle istruzioni: ogni domanda è un gruppo, le risposte sono i figli

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> listDataHeader;
    /**
     * Every header string must be a key here. getChild and getChildrenCount dereference the map
     * lookup without a null check.
     */
    private HashMap<String, List<String>> listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Example: with headers ["A","B"], groupPosition 1 looks up map.get("B") and then takes
        // the child at childPosititon.
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they are unique only within one group. This is consistent
        // with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated against parent for its layout params but not attached, because
            // the list view attaches it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        txtListChild.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids follow positions, which change whenever the lists change, so they cannot be stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
