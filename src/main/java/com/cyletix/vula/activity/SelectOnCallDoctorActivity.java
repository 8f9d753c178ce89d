/*
 * Lists referees matching the current user's type, sorted, and lets the user tap one to send an
 * off-duty status request for that person. Each resume reloads the list through UserApiController.
 * Replies arrive in onRequestSuccess and are told apart by their method string. The referee reply
 * replaces the doctors field, which the inner adapter reads directly. The off-duty reply shows a
 * dialog whose OK button sets RESULT_OK and closes the screen.
 */
package com.cyletix.vula.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.referee.RefereesResponse;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.controller.UserApiController;
import com.cyletix.vula.widget.DoctorListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectOnCallDoctorActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView doctorListView;
    private LinearLayout emptyListView;
    private TextView inviteButton;

    private DoctorListAdapter adapter;
    private View progress;
    /**
     * Stays null until the first referee reply, and the adapter treats null as an empty list.
     */
    private List<User> doctors;

    /**
     * Sends the off-duty status request for this doctor's id, and the reply comes back as
     * SET_STATUS_OFF_DUTY.
     */
    public void goOnDuty(User doctor) {
        UserApiController.setStatusOffDuty(doctor.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the reverse slide applied in finish.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.activity_select_on_call_doctor_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        doctorListView = findViewById(R.id.refereeListView);
        emptyListView = findViewById(R.id.empty_list_view);
        inviteButton = findViewById(R.id.button_invite_colleague);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteColleaguePressed(view);
            }
        });

        adapter = new DoctorListAdapter(this);
        doctorListView.setAdapter(adapter);
        doctorListView.setOnItemClickListener(this);
        // The empty view shows whenever the adapter count is zero, including before the first
        // reply arrives.
        doctorListView.setEmptyView(emptyListView);

        progress = findViewById(R.id.progress_layout);
    }

    public static void start(Activity fromActivity, int requestCode) {
        Intent intent = new Intent(fromActivity, SelectOnCallDoctorActivity.class);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the reverse slide applies to this screen closing.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GenericAnalytics.logPageView("OnCallView");

        String title = getResources().getString(R.string.activity_title_on_call_doctor);
        getSupportActionBar().setTitle(title);

        // Runs on every resume, so the list also reloads after returning from another screen.
        refreshData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes doctors directly because the adapter draws rows from the same list
        // in the same order.
        User doctor = doctors.get(position);
        goOnDuty(doctor);
    }

    @Override
    public void onRequestFailed(RequestFailed requestFailed) {
        super.onRequestFailed(requestFailed);
        // After a failure the spinner is hidden and the list is redrawn with whatever doctors
        // already holds.
        doctorListView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onRequestSuccess(BaseResponse baseResponse) {
        super.onRequestSuccess(baseResponse);
        String method = baseResponse.getMethod();
        if ("SET_STATUS_OFF_DUTY".equals(method)) {
            DialogUtils.createAlertDialog(this,
                    getString(R.string.message_title_gone_off_duty),
                    getString(R.string.message_text_gone_off_duty),
                    null, false, getString(R.string.ok), new Runnable() {
                        @Override
                        public void run() {
                            // The result is set only after the user confirms the dialog, not as
                            // soon as the reply arrives.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        } else if ("GET_REFEREES".equals(method)) {

            RefereesResponse response = (RefereesResponse) baseResponse;
            // The data is copied and sorted by User's natural ordering in a new list, then swapped
            // in whole, so the adapter never sees a half-filled list.
            List<User> _doctors = new ArrayList<>();
            _doctors.addAll(response.getData().getReferees());
            Collections.sort(_doctors);
            doctors = _doctors;

            doctorListView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

        }
    }

    private void refreshData() {
        User currentUser = VulaPreferences.getCurrentUser(this);
        // The reply is handled under GET_REFEREES in onRequestSuccess.
        UserApiController.getReferees(true, null,
                currentUser.getUserTypeId());
    }

    /**
     * An inner class, so it reads the activity's current doctors field instead of holding its own
     * copy.
     */
    public class DoctorListAdapter extends BaseAdapter {

        private Context mContext;

        public DoctorListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            if (doctors == null) {
                return 0;
            }
            return doctors.size();
        }

        @Override
        public Object getItem(int position) {
            if (doctors == null) {
                return 0;
            }
            return doctors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as DoctorListItem, and a new one is inflated only when the
            // list view has none to give.
            DoctorListItem listItem = (DoctorListItem) convertView;
            if (convertView == null) {
                listItem = DoctorListItem.inflate(this.mContext);
            }

            User doctor = doctors.get(position);
            listItem.setDoctor(doctor);
            return listItem;
        }

    }
}
