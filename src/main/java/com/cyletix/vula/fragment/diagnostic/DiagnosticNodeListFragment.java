/*
 * Shows the children of one diagnostic tree node as a list and moves deeper when a row is tapped.
 * Branch children, those with children of their own, are drawn as node items and leaf children as
 * leaf items, through an inner adapter that tags recycled views by item class. Tapping a branch
 * asks the hosting DiagnosticActivity to open that node, and tapping a leaf that has questions
 * asks it to open the leaf. The node can be set before the views exist; onActivityCreated calls
 * setNode again, and the node is kept in the saved state as Gson JSON.
 */
package com.cyletix.vula.fragment.diagnostic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cyletix.vula.R;
import com.cyletix.vula.activity.diagnostic.DiagnosticActivity;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.fragment.BaseFragment;
import com.cyletix.vula.model.diagnostic.DiagnosticNode;
import com.cyletix.vula.widget.DiagnosticLeafListItem;
import com.cyletix.vula.widget.DiagnosticNodeListItem;
import com.google.gson.Gson;

import java.util.List;

public class DiagnosticNodeListFragment extends BaseFragment implements AdapterView.OnItemClickListener {


    public static String TAG = "DiagnosticNodeListFragment";

    private static final String EXTRA_NODE = "EXTRA_NODE";

    private DiagnosticNode node;
    private ListView listView;
    private NodeAdapter nodeAdapter;
    /**
     * True when leaves outnumber branches among the children; the urgency key is then hidden.
     */
    private boolean leafList = false;
    private View urgencyKeyLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        nodeAdapter = new NodeAdapter(getActivity());



        listView.setAdapter(nodeAdapter);
        // Click handling requires the host to be a DiagnosticActivity, because onItemClick casts
        // the activity to that type.
        listView.setOnItemClickListener(this);

        setNode(node);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_NODE)) {
            this.node = (new Gson()).fromJson(savedInstanceState.getString(EXTRA_NODE), DiagnosticNode.class);
            String msg = "Node restored: " + this.node.getTitle();
        }
        // Keeps this instance across configuration changes, so the node field needs no restore in
        // that case.
        setRetainInstance(true);
        GenericAnalytics.logEvent("evHBClinicalSupportOphthalmologyEnter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vc = inflater.inflate(
                R.layout.activity_diagnostic_list, container, false);
        listView = (ListView) vc.findViewById(R.id.listView);
        urgencyKeyLayout = vc.findViewById(R.id.urgencyKeyLayout);

        return vc;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        // Positions line up with the node's children because setNode hands the adapter that same
        // list.
        DiagnosticNode questionData = node.getChildren().get(position);

        // A child with no children and no questions falls through both branches, so tapping it
        // does nothing.
        if (!questionData.hasChildren()) {
            if (questionData.hasQuestions()) {
                ((DiagnosticActivity) getActivity()).goToLeaf(questionData);
            }
        } else {
            ((DiagnosticActivity) getActivity()).goToNode(questionData);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(node.getTitle());
        GenericAnalytics.logEvent("EyeConditionsView", "Title", node.getTitle(), null);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.node != null) {
            outState.putString(EXTRA_NODE, (new Gson()).toJson(this.node));
        }
    }

    public void setNode(DiagnosticNode node) {

        this.node = node;
        if (this.node == null) {
            return;
        }

        // Before the fragment is attached, only the field is stored; onActivityCreated calls
        // setNode again to fill the list.
        if(getActivity() == null)
            return;

        if(this.node.hasChildren()) {


            int leafCount = 0, nodeCount = 0;

            for (DiagnosticNode child:this.node.getChildren()) {
                if(child.hasChildren()){
                    nodeCount++;
                } else{
                    leafCount++;
                }
            }

            // Example: 3 leaves and 2 branches give true and hide the key; a 2 to 2 tie gives
            // false and shows it.
            leafList = leafCount > nodeCount;

            urgencyKeyLayout.setVisibility(leafList ? View.GONE : View.VISIBLE);
        }


        nodeAdapter.setListData(this.node.getChildren());
        nodeAdapter.notifyDataSetChanged();
    }

    public class NodeAdapter extends BaseAdapter {
        private Context mContext;
        List<DiagnosticNode> listData;

        public NodeAdapter(Context mContext) {
            this.mContext = mContext;
        }

        public void setListData(List<DiagnosticNode> listData) {
            this.listData = listData;
        }

        @Override
        public int getCount() {
            if (listData == null) {
                return 0;
            }
            return listData.size();
        }

        @Override
        public Object getItem(int i) {
            if (listData == null) {
                return 0;
            }
            return listData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {


            DiagnosticNode child = listData.get(i);

            View v;

            if (child.hasChildren()) {
                DiagnosticNodeListItem childItem = null;


                // The list mixes node and leaf rows, so the tag records which item class a
                // recycled view is; a view of the other kind would fail the cast.
                if (view != null && DiagnosticNodeListItem.class.getName().equals(view.getTag())) {
                    childItem = (DiagnosticNodeListItem) view;
                } else {
                    childItem = DiagnosticNodeListItem.inflate(mContext);
                    // Freshly inflated rows get the tag so they can be recognised when recycled.
                    childItem.setTag(DiagnosticNodeListItem.class.getName());
                }
                childItem.setNode(listData.get(i));
                v = childItem;
            } else {
                DiagnosticLeafListItem leafItem = null;
                if (view != null && DiagnosticLeafListItem.class.getName().equals(view.getTag())) {
                    leafItem = (DiagnosticLeafListItem) view;
                } else {
                    leafItem = DiagnosticLeafListItem.inflate(mContext);
                    leafItem.setTag(DiagnosticLeafListItem.class.getName());
                }
                leafItem.setNode(listData.get(i));
                v = leafItem;
            }


            return v;
        }

    }
}
