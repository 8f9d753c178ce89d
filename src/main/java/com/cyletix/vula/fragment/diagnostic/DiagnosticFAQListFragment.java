/*
 * Shows the FAQ entries of one diagnostic leaf node: a header item displays the leaf itself and a
 * list below shows its FAQs through an inner adapter. The leaf may be set before the views exist,
 * in which case setLeaf only stores it, and onActivityCreated calls setLeaf again once the adapter
 * and list are in place. The leaf is written to the saved state as Gson JSON and read back in
 * onCreate, and its title drives the action bar and an analytics event on each resume.
 */
package com.cyletix.vula.fragment.diagnostic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.fragment.BaseFragment;
import com.cyletix.vula.model.diagnostic.DiagnosticFAQ;
import com.cyletix.vula.model.diagnostic.DiagnosticNode;
import com.cyletix.vula.widget.DiagnosticLeafListItem;
import com.cyletix.vula.widget.DiagnosticNodeListItem;
import com.google.gson.Gson;

import java.util.List;

public class DiagnosticFAQListFragment extends BaseFragment {


    public static final String EXTRA_LEAF = "EXTRA_LEAF";

    /**
     * Node whose FAQs are listed; kept across the lifecycle and serialized under EXTRA_LEAF.
     */
    private DiagnosticNode leaf;

    private ListView listView;
    private FAQAdapter faqAdapter;
    private DiagnosticLeafListItem diagnosticLeafListItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        faqAdapter = new FAQAdapter(getActivity());
        listView.setAdapter(faqAdapter);
        // Reapplies a leaf that was set before the views existed or was restored in onCreate,
        // since setLeaf skips the header and adapter while they are null.
        setLeaf(leaf);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_LEAF)) {
            leaf = (new Gson()).fromJson(savedInstanceState.getString(EXTRA_LEAF), DiagnosticNode.class);
        }
        // A retained instance survives configuration changes, so the restore branch above runs
        // only when the fragment is rebuilt from saved state.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vc = inflater.inflate(
                R.layout.fragment_diagnostic_faq_list, container, false);
        listView = (ListView) vc.findViewById(R.id.listView);
        diagnosticLeafListItem = (DiagnosticLeafListItem) vc.findViewById(R.id.diagnosticLeafListItem);

        return vc;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(leaf.getTitle());
        GenericAnalytics.logEvent("EyeConditionsView", "Title", leaf.getTitle(), null);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_LEAF, (new Gson()).toJson(leaf));
    }

    public void setLeaf(DiagnosticNode leaf) {
        this.leaf = leaf;
        if (this.leaf == null) {
            return;
        }
        if (diagnosticLeafListItem != null) {
            diagnosticLeafListItem.setNode(leaf);
        }

        if (this.faqAdapter != null) {
            // The adapter keeps the leaf's own list reference, and notifyDataSetChanged makes the
            // ListView query getCount and getView again.
            faqAdapter.setListData(leaf.getFaqs());
            faqAdapter.notifyDataSetChanged();
        }
    }

    public class FAQAdapter extends BaseAdapter {
        private Context mContext;
        List<DiagnosticFAQ> listData;

        public FAQAdapter(Context mContext) {
            this.mContext = mContext;
        }

        public void setListData(List<DiagnosticFAQ> listData) {
            this.listData = listData;
        }

        @Override
        public int getCount() {
            // No leaf yet means an empty list, which also keeps getView from ever reading the null
            // list.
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


            DiagnosticFAQ question = listData.get(i);

            // Every row is the same item class, so a recycled view is cast and reused without a
            // type check.
            DiagnosticNodeListItem questionItem = (DiagnosticNodeListItem) view;
            if (view == null) {
                questionItem = DiagnosticNodeListItem.inflate(mContext);
            }
            questionItem.setQuestion(question);
            return questionItem;

        }
    }
}
