/*
 * Shows one patient's chat as a scrolling transcript, sends text messages and photos, and lets the
 * user retry sends that failed. onResume resolves the patient from a local or a remote id.
 * reloadUI reads the stored messages and appends the single pending message kept in mTempMessage,
 * and setMessages hands that list to the adapter. A send builds mTempMessage first and then starts
 * an API call. The success or failure callbacks, matched by method name, later store the pending
 * message or mark it failed. serverCallRunning blocks back navigation while a call is in flight,
 * and mUploadingImage swaps the send button for a progress bar.
 */
package com.cyletix.vula.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cyletix.vula.R;
import com.cyletix.vula.analytics.GenericAnalytics;
import com.cyletix.vula.db.RealmDatabaseHelper;
import com.cyletix.vula.fcm.MyFirebaseMessagingService;
import com.cyletix.vula.main.FormModel;
import com.cyletix.vula.main.ImageUtils;
import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.messages.ChatMessage;
import com.cyletix.vula.model.patient.Patient;
import com.cyletix.vula.model.patient.PatientImage;
import com.cyletix.vula.model.patient.UpdatePatientInfo;
import com.cyletix.vula.model.user.UploadImageResponse;
import com.cyletix.vula.util.CameraGalleryHelper;
import com.cyletix.vula.util.GlideApp;
import com.cyletix.vula.util.VulaPreferences;
import com.cyletix.vula.webservice.Reachability;
import com.cyletix.vula.webservice.controller.PatientApiController;
import com.cyletix.vula.webservice.controller.UserApiController;
import com.cyletix.vula.widget.ChatListItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ChatActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, CameraGalleryHelper.CameraGalleryHelperObserver {

    /**
     * processNewImage scales photos with fitCenter to fit inside this square, keeping the aspect
     * ratio, so a 4000x3000 picture becomes 1024x768.
     */
    private static final int DEFAULT_PICTURE_DIMENSION = 1024;
    /**
     * These keys serve both as launch Intent extras and as saved-instance Bundle keys.
     */
    public static final String EXTRA_PATIENT_ID = "EXTRA_PATIENT_ID";
    public static final String EXTRA_PATIENT_REMOTE_ID = "EXTRA_PATIENT_REMOTE_ID";
    public static final String EXTRA_BURNS_ADVICE = "EXTRA_BURNS_ADVICE";
    public static final String EXTRA_BURNS_ADVICE_SENT = "EXTRA_BURNS_ADVICE_SENT";
    public static final String EXTRA_TEXT = "EXTRA_TEXT";

    private Patient mPatient;
    /**
     * Local database id and server id of the patient. Zero means the id is not known, and
     * reloadContent looks the patient up by whichever id is nonzero.
     */
    private long mPatientId;
    private long mPatientRemoteId;

    private ListView mList;
    private MessagesAdapter mAdapter;
    /**
     * This is the list the adapter reads directly. setMessages swaps it out whole rather than
     * editing it.
     */
    private List<ChatMessage> mMessages;

    private EditText mEditText;
    private ImageView mSendButton;
    private ProgressBar mProgress;

    private AlertDialog mDialog;
    private CameraGalleryHelper mCameraGalleryHelper;

    private PatientImage mLatestImage = null;
    /**
     * This holds at most one outgoing message that the server has not yet confirmed. Each new send
     * replaces the reference, and reloadUI appends it to the end of the stored messages.
     */
    private ChatMessage mTempMessage;

    private String burnsAdvice;
    /**
     * This becomes true only when a SEND_MESSAGE success arrives while advice is present, and it
     * survives re-creation through the saved state.
     */
    private boolean mBurnsAdviceSent = false;
    /**
     * While true, onSendPressed ignores taps and showUploadingProgress hides the send button.
     */
    private boolean mUploadingImage;
    /**
     * Set when a request starts and cleared by any success or failure callback. While true,
     * onBackPressed refuses to leave.
     */
    private boolean serverCallRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish plays the mirror-image slide when the activity closes.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_chat);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mCameraGalleryHelper = new CameraGalleryHelper(this, this);

        mList = (ListView) findViewById(R.id.listView);
        mEditText = (EditText) findViewById(R.id.messageEditText);
        mProgress = (ProgressBar) findViewById(R.id.upload_progress);
        mList.setDivider(null);
        mList.setDividerHeight(0);
        // Stacking from the bottom and always-scroll keep the newest message pinned in view as the
        // list grows.
        mList.setStackFromBottom(true);
        mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        mSendButton = (ImageView) findViewById(R.id.sendItem);

        mAdapter = new MessagesAdapter(this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        // The advice is read from the Intent on every creation, restores included.
        // mBurnsAdviceSent decides whether it is sent again.
        burnsAdvice = getIntent().getStringExtra(EXTRA_BURNS_ADVICE);

        // On a restore the ids come from the Bundle. The patient is loaded here so that
        // handleBitmapReturned below has mPatient, because configurePendingChatMessage
        // dereferences it.
        if (savedInstanceState != null) {
            mPatientId = savedInstanceState.getLong(EXTRA_PATIENT_ID, 0);
            mPatientRemoteId = savedInstanceState.getLong(EXTRA_PATIENT_REMOTE_ID, 0);

            if (savedInstanceState.containsKey(EXTRA_TEXT)) {
                mEditText.setText(savedInstanceState.getString(EXTRA_TEXT));
            }
            if (mPatientRemoteId == 0) {
                mPatient = RealmDatabaseHelper.getInstance(this).getPatient(mPatientId);
            } else {
                mPatient = RealmDatabaseHelper.getInstance(this).getPatientWithRemoteId(mPatientRemoteId);
            }

            mBurnsAdviceSent = savedInstanceState.getBoolean(EXTRA_BURNS_ADVICE_SENT);
            mCameraGalleryHelper.restoreInstanceState(savedInstanceState);

            // checkRotation on an earlier instance set this flag. Clearing it first makes the
            // restored image path get handled only once.
            if (VulaPreferences.getFromLandscape(this)) {
                VulaPreferences.setFromLandscape(this, false);

                String imagePath = mCameraGalleryHelper.getImagePath();
                if (!TextUtils.isEmpty(imagePath)) {
                    handleBitmapReturned(mCameraGalleryHelper.getImagePath());
                }
            }
        } else {
            mPatientId = getIntent().getLongExtra(EXTRA_PATIENT_ID, 0);
            mPatientRemoteId = getIntent().getLongExtra(EXTRA_PATIENT_REMOTE_ID, 0);
        }

        // This runs after the restore branch, so the flag records this instance's orientation for
        // the next re-creation.
        checkRotation();
        GenericAnalytics.logEvent("evChatPageEnter");
    }

    private void checkRotation() {
        int rotation = getResources().getConfiguration().orientation;
        if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
            // remember that the activity was in landscape
            VulaPreferences.setFromLandscape(this, true);
        }
    }

    @Override
    public void handleBitmapReturned(String bitmapPath) {
        // A null or empty path returns early, leaving the upload state untouched.
        if (TextUtils.isEmpty(bitmapPath)) return;

        mUploadingImage = true;
        showUploadingProgress();

        // The pending bubble first shows the local file path with the sending status, before any
        // resize or upload.
        configurePendingChatMessage(null, bitmapPath,
                R.string.message_sending_status);

        reloadUI();
        setMessages(mMessages);

        processNewImage(bitmapPath);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void configurePendingChatMessage(String msgText, String bitmapPath, int statusMsg) {
        reloadUI();
        setMessages(mMessages);
        // The pending id is one more than the largest id in the list, which already holds any
        // previous pending message. For ids 3, 7 and 5 it becomes 8, and an empty list gives 1.
        // mPatient must already be set.
        long maxId = 0;
        for (ChatMessage msg : mMessages) {
            if (msg.getId() > maxId) maxId = msg.getId();
        }

        mTempMessage = new ChatMessage();
        mTempMessage.setId(maxId + 1);
        mTempMessage.setPatientId(mPatient.getPatientId());
        mTempMessage.setDiscussionId(mPatient.getDiscussionId());
        if (msgText != null) mTempMessage.setText(msgText.trim());
        // This is null for text messages. For photos it holds the local path until processNewImage
        // replaces it.
        mTempMessage.setPictureUrl(bitmapPath);
        mTempMessage.setStatusMessage(statusMsg);
        mTempMessage.setCreationDate(new Date());
        mTempMessage.setSenderId(getCurrentUser().getId());
        mTempMessage.setSender(getCurrentUser().getName());
    }

    private File generateImageFile(){
        String storageDir = ImageUtils.getImagesDir().getAbsolutePath();
        // The name is JPEG_ followed by a timestamp with one-second resolution, inside the app's
        // image directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = storageDir + File.separator +
                "JPEG_" + timeStamp + ".jpg";
        return new File(imageFileName);
    }

    private void processNewImage(String bitmapPath) {
        // Glide decodes and resizes the image asynchronously. The result arrives in one of the two
        // callbacks below.
        GlideApp.with(ChatActivity.this)
                .asBitmap()
                .load(bitmapPath)
                .apply(new RequestOptions().override(DEFAULT_PICTURE_DIMENSION, DEFAULT_PICTURE_DIMENSION).fitCenter())
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        mUploadingImage = false;
                        showUploadingProgress();
                        mTempMessage = null;
                        reloadUI();
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        // The resized bitmap is written to a new file. The upload starts only if
                        // that file exists afterwards.
                        String imagePath = generateImageFile().getAbsolutePath();
                        VulaUtils.writeBitmapToFile(resource, imagePath);
                        File file = new File(imagePath);
                        if(file.exists()){
                            // From here back navigation stays blocked until an upload callback
                            // arrives.
                            serverCallRunning = true;
                            String localId = UUID.randomUUID().toString();
                            // The image record gets a random UUID as its local id and is saved
                            // with the patient before the upload begins.
                            mLatestImage = mPatient.putPatientImage(imagePath, localId);
                            RealmDatabaseHelper.getInstance(ChatActivity.this).addOrUpdatePatient(mPatient);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLatestImage != null && mTempMessage != null) {
                                        // The bubble now shows the URL kept in the saved image
                                        // record instead of the original picked path.
                                        mTempMessage.setPictureUrl(mLatestImage.url);
                                    }
                                    UserApiController.uploadImage(mPatient, mLatestImage);
                                    setMessages(mMessages);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * A null patient closes the activity. Otherwise the stored messages are shown at once and a
     * fresh fetch starts. Its GET_MESSAGES_FOR_PATIENT success calls reloadUI again.
     */
    public void setPatient(Patient patient) {
        mPatient = patient;
        if (mPatient == null) {
            finish();
            return;
        }

        reloadUI();
        PatientApiController.getMessagesForPatient(mPatient.getPatientId(), false);
    }

    /**
     * The transcript is rebuilt from the database each time, and the pending message is appended
     * last. With no patient, nothing changes.
     */
    private void reloadUI() {
        if (mPatient == null) {
            return;
        }

        List<ChatMessage> messages =
                RealmDatabaseHelper.getInstance(ChatActivity.this).getMessages(mPatient.getPatientId(), null);
        if (messages == null) messages = new ArrayList<>();
        if (mTempMessage != null) messages.add(mTempMessage);
        setMessages(messages);
    }

    /**
     * The patient is looked up by whichever id is set, then the other id is filled in from the
     * record. For example, start(context, 42) leads to a lookup by remote id 42, and mPatientId is
     * then taken from the record. A missing record is reported to Crashlytics and the activity
     * finishes.
     */
    private void reloadContent() {
        if (mPatientRemoteId == 0) {
            mPatient =
                    RealmDatabaseHelper.getInstance(ChatActivity.this).getPatient(mPatientId);

            if (mPatient != null) {
                mPatientRemoteId = mPatient.getPatientId();
            } else {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                        .recordException(new Exception(String.format("Failed to retrieve patient from database with id %s", mPatientId)));
            }
        } else {
            mPatient =
                    RealmDatabaseHelper.getInstance(ChatActivity.this).getPatientWithRemoteId(mPatientRemoteId);

            if (mPatient != null) {
                mPatientId = mPatient.getId();
            } else {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                        .recordException(new Exception(String.format("Failed to retrieve patient from database with id %s", mPatientRemoteId)));
            }
        }
        if (mPatient == null) {
            finish();
        }

        setPatient(mPatient);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GenericAnalytics.logPageView("ChatView");

        // This must run before the title and notification steps below. If no patient was found,
        // the activity is already finishing.
        reloadContent();
        if (mPatient == null) return;

        String patientName = mPatient.getName();
        getSupportActionBar().setTitle(patientName);
        // Clears any chat notification for this patient, keyed by remote id.
        MyFirebaseMessagingService.cancelNotification(this, "chat",
                mPatientRemoteId);

        // the burns advice is only sent once
        if (!mBurnsAdviceSent) {
            // A null or blank advice string sends nothing. Even so, the text-sent event is logged,
            // and offline the no-connection toast appears. The flag flips only on a SEND_MESSAGE
            // success, so each resume before that tries to send again.
            sendMessage(burnsAdvice);
        }

        // The draft is stored per local patient id. It replaces any text restored in onCreate, and
        // a missing draft empties the field.
        String pendingMsg = VulaPreferences.getPendingChatMessage(this, mPatientId);
        mEditText.setText(pendingMsg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A non-empty draft is kept for the next onResume, while an empty field deletes the saved
        // draft.
        if (mEditText.getText().toString().length() > 0) {
            VulaPreferences.setPendingChatMessage(this, mPatientId, mEditText.getText().toString());
        } else {
            VulaPreferences.clearPendingChatMessage(this, mPatientId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The dialog is dismissed before the result is handled, whatever the outcome.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // Only successful results reach the helper, so a cancelled pick changes nothing.
        if (resultCode == RESULT_OK) {
            VulaPreferences.setPhotoAdded(this, true);
            mCameraGalleryHelper.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSendPhotoPressed(View view) {
        GenericAnalytics.logEvent("evChatPhotoSent");
        // The network is checked before the dialog opens, so no photo is picked while offline.
        if (Reachability.isNetworkAvailable()) {
            mCameraGalleryHelper.createAddPhotoDialog(false, false);
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    public void onSendPressed(View view) {
        // Text cannot be sent while a photo upload is in progress.
        if (mUploadingImage) return;

        String message = mEditText.getText().toString();
        // The field is cleared only when the send was accepted, so text that was blank or typed
        // offline stays put.
        if (sendMessage(message)) {
            mEditText.setText(null);
        }
    }

    public boolean sendMessage(String message) {
        GenericAnalytics.logEvent("evChatTextSent");
        if (!Reachability.isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Blank or null text returns false without a request. Otherwise the trimmed text is sent
        // and then mirrored as the pending bubble.
        if (!VulaUtils.isBlankOrNull(message)) {
            serverCallRunning = true;
            PatientApiController.sendMessage(mPatient.getPatientId(), message.trim());

            configurePendingChatMessage(message, null,
                    R.string.message_sending_status);
            // The button is enabled again by a finished send, or by a message fetch when nothing is
            // pending.
            mSendButton.setEnabled(false);

            reloadUI();
            setMessages(mMessages);

            return true;
        }
        return false;
    }

    /**
     * The adapter reads mMessages, so this assignment alone decides what the list shows.
     */
    public void setMessages(List<ChatMessage> messages) {
        mMessages = messages;
        mAdapter.notifyDataSetChanged();
        mAdapter.scrollToBottom();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        String patientName = mPatient.getName();
        ChatMessage msg = mMessages.get(position);
        String pictureUrl = msg.getPictureUrl();
        String text = msg.getText();

        if (pictureUrl != null && pictureUrl.length() > 0) {
            // The status is stored as a string resource id, and 0 means no status, as set after a
            // confirmed send.
            if (msg.statusMessage() == R.string.message_failed_status) {
                serverCallRunning = true;
                mUploadingImage = true;
                showUploadingProgress();

                msg.setStatusMessage(R.string.message_sending_status);
                mAdapter.notifyDataSetChanged();

                UserApiController.uploadImage(mPatient, mLatestImage);
            } else {
                GenericAnalytics.logPageView("ChatImageView");
                FullScreenImageActivity.start(this, pictureUrl, patientName);
            }
        } else if (text != null && text.length() > 0 && msg.statusMessage() == R.string.message_failed_status) {
            serverCallRunning = true;
            msg.setStatusMessage(R.string.message_sending_status);
            mAdapter.notifyDataSetChanged();
            PatientApiController.sendMessage(mPatient.getPatientId(), text.trim());
        }
    }

    @Override
    public void onRequestSuccess(BaseResponse response) {
        super.onRequestSuccess(response);

        serverCallRunning = false;
        String method = response.getMethod();

        if ("UPLOAD_IMAGE".equals(method)) {
            UploadImageResponse uploadImageResponse = (UploadImageResponse) response;
            String url = null;
            // With no data the url stays null, and handleUploadImageSuccess then skips sending an
            // image message.
            if (uploadImageResponse.getData() != null) {
                url = uploadImageResponse.getData().getUrl();
            }
            handleUploadImageSuccess(url);
        } else if ("GET_MESSAGES_FOR_PATIENT".equals(method)) {
            // After a fetch, the button is re-enabled only when no send is still pending.
            if (mTempMessage == null) {
                mSendButton.setEnabled(true);
            }
            reloadUI();
        } else if ("SEND_MESSAGE".equals(method)) {
            GenericAnalytics.logPageView("MessageSent");
            // update burns advice sent if onRequestSuccess
            if (!TextUtils.isEmpty(burnsAdvice) && !mBurnsAdviceSent) {
                FormModel.getInstance().setAdviceSent(true);
                mBurnsAdviceSent = true;
                UpdatePatientInfo info = new UpdatePatientInfo();
                info.addPatientInfo("advice_sent", String.valueOf(true));
                PatientApiController.updatePatientInfo(info, mPatient.getPatientId());
            }
            // The confirmed pending message is saved to the database and its status is cleared.
            // Releasing it means reloadUI no longer appends it. mTempMessage must be non-null
            // here.
            RealmDatabaseHelper.getInstance(this).addMessage(mTempMessage);
            mTempMessage.setStatusMessage(0);
            mTempMessage = null;
            mSendButton.setEnabled(true);
            mAdapter.notifyDataSetChanged();
            mAdapter.scrollToBottom();
        }
    }

    @Override
    public void onRequestFailed(RequestFailed requestFailed) {
        super.onRequestFailed(requestFailed);

        serverCallRunning = false;
        String method = requestFailed.getMethod();

        if ("UPLOAD_IMAGE".equals(method)) {
            mUploadingImage = false;
            showUploadingProgress();
            mTempMessage.setStatusMessage(R.string.message_failed_status);
            mAdapter.notifyDataSetChanged();
            mSendButton.setEnabled(true);
        } else if ("SEND_MESSAGE".equals(method)) {
            // set status message to fail
            mTempMessage.setStatusMessage(R.string.message_failed_status);
            mAdapter.notifyDataSetChanged();
            mSendButton.setEnabled(true);
        }
    }

    @Override
    public void handleDeletePicture() {
        // no need to implement
    }

    @Override
    public void handleResizedBitmapBytes(byte[] bytes) {
        // no need to implement
    }

    @Override
    public void handleResizedBitmapFailed(Exception error) {
        // no need to implement
    }

    /**
     * This launches with the local id and burns advice. Passing a zero remote id makes
     * reloadContent look the patient up by local id.
     */
    public static void start(Context context, long patientId, String burnsAdvice) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_PATIENT_ID, patientId);
        intent.putExtra(EXTRA_BURNS_ADVICE, burnsAdvice);
        intent.putExtra(EXTRA_PATIENT_REMOTE_ID, (long) 0);
        context.startActivity(intent);
    }

    /**
     * This launches with only the server id, as a chat notification would need, and no burns
     * advice.
     */
    public static void start(Context context, long patientRemoteId) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_PATIENT_ID, (long) 0);
        intent.putExtra(EXTRA_PATIENT_REMOTE_ID, patientRemoteId);
        context.startActivity(intent);
    }

    /**
     * This launches with both ids taken from the patient and with no advice. reloadContent uses
     * the remote id because it is nonzero.
     */
    public static void start(Context context, Patient patient) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_PATIENT_ID, patient.getId());
        intent.putExtra(EXTRA_BURNS_ADVICE, (String) null);
        intent.putExtra(EXTRA_PATIENT_REMOTE_ID, patient.getPatientId());
        context.startActivity(intent);
    }

    /**
     * The adapter reads the outer activity's mMessages directly. Every row type is rendered by
     * ChatListItem.
     */
    public class MessagesAdapter extends BaseAdapter {

        private Context mContext;

        public MessagesAdapter(Context context) {
            mContext = context;
        }

        public void scrollToBottom() {
            // This selects the last row. With an empty list the index is -1.
            mList.setSelection(mMessages.size() - 1);
        }

        @Override
        public int getCount() {
            if (mMessages == null) return 0;
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            // With no list this returns the integer 0 rather than a message.
            if (mMessages == null) return 0;
            return mMessages.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // This count must match the four values returned by getItemViewType.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // The value read here is the logged-in user's id from preferences. Senders are
            // compared against it to tell outgoing messages from incoming ones.
            long patientId = VulaPreferences.getUserId(mContext);

            if (mMessages == null || position >= mMessages.size()) {
                return 0;
            }

            ChatMessage messageItem = mMessages.get(position);
            // Here are the cases. Another sender with no picture gives 0, and another sender with
            // a picture gives 1. The user with no picture gives 2, and the user with a picture
            // falls through to 3.
            if (VulaUtils.isBlankOrNull(messageItem.getPictureUrl()) && patientId != messageItem.getSenderId()) {
                return 0; //text incoming
            } else if (!VulaUtils.isBlankOrNull(messageItem.getPictureUrl()) && patientId != messageItem.getSenderId()) {
                return 1; //photo incoming
            } else if (VulaUtils.isBlankOrNull(messageItem.getPictureUrl()) && patientId == messageItem.getSenderId()) {
                return 2; //text outgoing
            }

            return 3; //photo outgoing
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as-is. Each row is re-bound with setMessage, so stale
            // content is overwritten.
            ChatListItem chatListItem = (ChatListItem) convertView;
            if (convertView == null) {
                chatListItem = ChatListItem.inflate(mContext);
            }

            chatListItem.setMessage(mMessages.get(position));
            return chatListItem;
        }
    }

    @Override
    protected void handleChatPayload(long patientId) {
        if (mPatient != null && mPatient.getPatientId() == patientId) {
            PatientApiController.getMessagesForPatient(patientId, false);
            MyFirebaseMessagingService.cancelNotification(this, "chat", mPatient.getPatientId());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibratePhone();
                }
            }, 250);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_PATIENT_ID, mPatientId);
        outState.putLong(EXTRA_PATIENT_REMOTE_ID, mPatientRemoteId);
        outState.putBoolean(EXTRA_BURNS_ADVICE_SENT, mBurnsAdviceSent);

        String text = mEditText.getText().toString();
        if (text.length() > 0) {
            outState.putString(EXTRA_TEXT, text);
        }
        mCameraGalleryHelper.saveInstanceState(outState);
    }

    void handleUploadImageSuccess(String url) {
        // When a url is returned, a second request, sendImageMessage, follows, so back navigation
        // stays blocked.
        serverCallRunning = url != null;
        // The progress bar is hidden whether or not a URL came back.
        mUploadingImage = false;
        showUploadingProgress();

        if(url!=null){
            // The server URL is saved on the image record and persisted, and mLatestImage is
            // released in every case.
            PatientApiController.sendImageMessage(mPatient.getPatientId(), url);
            if (mLatestImage != null) {
                mLatestImage.setUrl(url);
                RealmDatabaseHelper.getInstance(ChatActivity.this).addOrUpdatePatient(mPatient);
            }
        }

        mLatestImage = null;
    }

    /**
     * This is posted to the UI thread because it can be called from the image callbacks. Uploading
     * hides and disables the send button and shows the progress bar, and the reverse brings them
     * back.
     */
    private void showUploadingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUploadingImage) {
                    mSendButton.setVisibility(View.INVISIBLE);
                    mSendButton.setEnabled(false);
                    mProgress.setVisibility(View.VISIBLE);
                } else {
                    mSendButton.setVisibility(View.VISIBLE);
                    mSendButton.setEnabled(true);
                    mProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused with a toast while any request is marked in flight.
        if(!serverCallRunning){
            super.onBackPressed();
        } else{
            Toast.makeText(this, "Processing, please wait...", Toast.LENGTH_SHORT).show();
        }
    }
}
