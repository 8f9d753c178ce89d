/*
 * Shows a list of clinical specialisations; when its single Ophthalmology entry is tapped, the
 * list is hidden and a node-list fragment is opened in the frame layout to browse diagnostic
 * nodes. The root fragment starts with an empty child list, then diagnostics are requested. When a
 * GET_DIAGNOTSTICS response reaches onRequestSuccess, setListData wraps the returned nodes under a
 * titled root and hands it to that fragment. goToNode and goToLeaf open further fragments in the
 * same frame, and entry and exit use opposite slide animations.
 */
package com.cyletix.vula.activity.diagnostic;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cyletix.vula.R;
import com.cyletix.vula.activity.BaseActivity;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.fragment.diagnostic.DiagnosticFAQListFragment;
import com.cyletix.vula.fragment.diagnostic.DiagnosticNodeListFragment;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.diagnostic.DiagnosticNode;
import com.cyletix.vula.model.diagnostic.DiagnosticsResponse;
import com.cyletix.vula.webservice.controller.PatientApiController;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticActivity extends BaseActivity {

    protected FrameLayout frameLayout;
    protected ListAdapter adapter;
    protected ListView specialisationList;
    List<DiagnosticNode> listData;
    /**
     * Created only in handleItemClicked; setListData calls setNode on it, so it must exist before
     * any data is delivered.
     */
    DiagnosticNodeListFragment rootFragment;


    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the screen slides out to the right, the reverse of the
        // slide-in set in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Opens an FAQ list fragment in the shared frame and passes it the node through setLeaf;
     * goToNode does the same with a node list fragment through setNode.
     */
    public void goToLeaf(DiagnosticNode node){
        DiagnosticFAQListFragment list = new DiagnosticFAQListFragment();
        openFragment(R.id.frameLayout, list, "TAG", false);
        list.setLeaf(node);
    }

    public void goToNode(DiagnosticNode node) {
        DiagnosticNodeListFragment list = new DiagnosticNodeListFragment();
        openFragment(R.id.frameLayout, list, "TAG", false);
        list.setNode(node);
    }

    /**
     * The position is the index in the specialisations array built in onCreate; only index 0
     * (Ophthalmology) is handled, and any other position does nothing.
     */
    public void handleItemClicked(int position) {
        switch (position) {
            case 0:
                // Show overview
                specialisationList.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);
                rootFragment = new DiagnosticNodeListFragment();
                openFragment(R.id.frameLayout, rootFragment, "ROOT", true);
                // Gives the new root fragment a node with no children until the request returns;
                // this must come after rootFragment is created.
                setListData(new ArrayList<DiagnosticNode>());
                // The nodes arrive later in onRequestSuccess, which replaces the empty list.
                PatientApiController.getDiagnostics(null, null);
                GenericAnalytics.logEvent("evHBClinicalSupportOphthalmologySelected");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_diagnostic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_clinical_support));
        setSupportActionBar(toolbar);

        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        specialisationList = (ListView) findViewById(R.id.specialisationList);

        String[] specialisations = new String[]{"Ophthalmology"};

        // Subclassed only to recolour each row's text to the app's dark blue.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, specialisations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the row view from the list
                View view = super.getView(position, convertView, parent);
                ((TextView)view.findViewById(android.R.id.text1)).setTextColor(ContextCompat.getColor(getContext(), R.color.vula_dark_blue));
                return view;
            }
        };
        specialisationList.setAdapter((ArrayAdapter<String>)adapter);
        specialisationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                handleItemClicked(position);
            }

        });

        GenericAnalytics.logEvent("evHBClinicalSupportPageEnter");

    }

    @Override
    public void onRequestSuccess(BaseResponse response) {
        super.onRequestSuccess(response);
        // The cast relies on this method name identifying a DiagnosticsResponse.
        if ("GET_DIAGNOTSTICS".equals(response.getMethod())) {
            setListData(((DiagnosticsResponse)response).getData());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GenericAnalytics.logPageView("EyeConditionsView");
    }

    public void setListData(List<DiagnosticNode> listData) {
        this.listData = listData;
        // A fresh root, titled from resources, is built on each call and holds the latest
        // children.
        DiagnosticNode root = new DiagnosticNode();
        root.setTitle(getResources().getString(R.string.title_ophthalmology));
        root.setChildren(this.listData);
        rootFragment.setNode(root);
    }

}
