package com.cyletix.vula.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyletix.vula.R;
import com.cyletix.vula.fcm.MyFirebaseMessagingService;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.RequestStarted;
import com.cyletix.vula.model.user.User;
import com.cyletix.vula.util.OnStatusChangedListener;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.UserApiController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the logged-in screens. Each one receives the request events and the push broadcast only
 * while it is resumed. Subclasses override the request handlers and call super.
 */
public abstract class BaseActivity extends SuperBaseActivity {

    private static final long VIBRATE_DURATION_MS = 500;
    // The press-and-hold timer counts one tick a second for up to ten seconds.
    private static final long DOWN_TIMER_DURATION_MS = 10000;
    private static final long DOWN_TIMER_INTERVAL_MS = 1000;

    protected int timeCount;
    protected CountDownTimer downTimer;

    private OnStatusChangedListener statusChangedListener;

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra(MyFirebaseMessagingService.FCM_EXTRA_BUNDLE);
            if (bundle == null) {
                return;
            }
            String type = bundle.getString(MyFirebaseMessagingService.FCM_EXTRA_TYPE);
            if (MyFirebaseMessagingService.FCM_TYPE_CHAT.equalsIgnoreCase(type)) {
                handleChatPayload(bundle.getLong(MyFirebaseMessagingService.FCM_EXTRA_PATIENT_ID));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downTimer = new CountDownTimer(DOWN_TIMER_DURATION_MS, DOWN_TIMER_INTERVAL_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeCount++;
            }

            @Override
            public void onFinish() {
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter(MyFirebaseMessagingService.FCM_RECEIVED_INTENT);
        registerReceiver(pushReceiver, filter);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(pushReceiver);
        super.onPause();
    }

    /**
     * Several screens read their launch extras back from the saved state under the same keys, so
     * the extras are saved first and the subclass values written after super win.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            outState.putAll(extras);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCode.REQUEST_CODE_ON_CALL.getIntegerCode() && resultCode == RESULT_OK) {
            notifyStatusChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestStarted(RequestStarted requestStarted) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestSuccess(BaseResponse response) {
        if (UserApiController.SET_STATUS_ON_CALL.equals(response.getMethod())) {
            notifyStatusChanged();
        }
    }

    /**
     * Shows the failure's message when it has one, or the offline notice for a failure offline,
     * which carries an empty message. Subclasses clear the message before calling super when they
     * show it themselves.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestFailed(RequestFailed requestFailed) {
        String message = requestFailed.getMessage();
        if (!TextUtils.isEmpty(message)) {
            showPopupMessage(null, message);
        } else if (!Reachability.isNetworkAvailable()) {
            showInternetUnavailableToast();
        }
    }

    protected void showOfflineMessage(String message) {
        showPopupMessage(getString(R.string.error_offline_title), message);
    }

    public void supportEmailTapped(View view) {
        VulaUtils.sendEmail(this,
                getString(R.string.email_support_subject),
                getString(R.string.email_support_body));
    }

    public void onInviteColleaguePressed(View view) {
        VulaUtils.shareVula(this);
    }

    /**
     * The status control of a layout (android:onClick). The theme colour shows the new status.
     */
    public void onStatusPressed(View view) {
        onStatusPressed(view, new OnStatusChangedListener() {
            @Override
            public void onStatusChanged() {
                checkUserStatus();
            }
        });
    }

    /**
     * A user who is on call goes off duty by choosing a colleague to cover on
     * SelectOnCallDoctorActivity. Anyone else goes on call at once. The listener is told when
     * either change has succeeded.
     */
    public void onStatusPressed(View view, OnStatusChangedListener listener) {
        statusChangedListener = listener;
        User user = getCurrentUser();
        if (user != null && User.STATUS_ON_CALL.equals(user.getStatus())) {
            SelectOnCallDoctorActivity.start(this, RequestCode.REQUEST_CODE_ON_CALL.getIntegerCode());
        } else {
            UserApiController.setStatusOnCall();
        }
    }

    private void notifyStatusChanged() {
        if (statusChangedListener != null) {
            statusChangedListener.onStatusChanged();
        }
    }

    /**
     * The theme colour follows the stored user's on-call status.
     */
    protected void checkUserStatus() {
        setThemeColour(VulaPreferences.getCurrentThemeBackgroundColour(this));
    }

    protected User getCurrentUser() {
        return VulaPreferences.getCurrentUser(this);
    }

    protected void vibratePhone() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION_MS);
    }

    /**
     * Replaces the container's fragment. Only non-root fragments go on the back stack, under the
     * same name as their tag; a null tag becomes the fragment's class name.
     */
    protected void openFragment(int containerId, Fragment fragment, String tag, boolean isRoot) {
        if (tag == null) {
            tag = fragment.getClass().getName();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (!isRoot) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    /**
     * Called for each chat push received while this screen is resumed.
     */
    protected void handleChatPayload(long patientId) {
    }
}
