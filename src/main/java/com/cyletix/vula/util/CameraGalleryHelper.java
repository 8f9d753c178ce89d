/*
 * Drives the add-photo flow for a FragmentActivity: a dialog offers the system camera, the
 * gallery, an in-app camera activity and optionally delete, and each choice first requests its
 * runtime permissions through a PermissionsHelper whose grant callbacks come back into this class.
 * Pending choices are kept in boolean flags, so a storage grant can lead on to a camera request
 * and a camera grant knows which camera to launch. The host activity must forward onActivityResult
 * to handleOnActivityResult, which resolves an image path and hands it to the observer. It must
 * also call saveInstanceState and restoreInstanceState so the path and flags survive recreation.
 * Glide helpers load images into a rounded view or resize them to JPEG bytes for the same
 * observer.
 */
package com.cyletix.vula.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import androidx.loader.content.CursorLoader;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyletix.vula.R;
import com.cyletix.vula.activity.CameraActivity;
import com.cyletix.vula.activity.RequestCode;
import com.cyletix.vula.fragment.PermissionsHelper;
import com.cyletix.vula.lib.RoundImageTransform;
import com.cyletix.vula.main.DialogUtils;
import com.cyletix.vula.main.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraGalleryHelper implements PermissionsHelper.OnRequestPermissionListener {
    private static final String TAG = CameraGalleryHelper.class.toString();
    /**
     * Multiplier Glide applies to the requested size for a quick first load, so a 400 px wide view
     * first gets a 40 px preview.
     */
    private static final float DEFAULT_THUMBNAIL_SCALE = 0.1f;

    /**
     * Used both as the Bundle key for the saved path and as the result extra read from
     * CameraActivity.
     */
    private static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    private FragmentActivity mContext;
    private CameraGalleryHelperObserver mObserver;
    private PermissionsHelper mPermissionsHelper;
    private AlertDialog mAlertDialog;
    /**
     * Absolute path of the latest image. It is set before the system camera launches, because that
     * result branch reads no data from the result Intent. Gallery and in-app camera results
     * overwrite it.
     */
    private String mImagePath;
    private static final String EXTRA_REQUEST_PERMISSION_FOR_SYSTEM_CAMERA = "EXTRA_REQUEST_PERMISSION_FOR_SYSTEM_CAMERA";
    /**
     * True when the pending CAMERA grant should open the system camera; false when it should open
     * the in-app CameraActivity, as chosen by the light-on option.
     */
    private boolean mRequestPermissionForSystemCamera;
    private static final String EXTRA_CHAINED_CAMERA_PERMISSION = "EXTRA_CHAINED_CAMERA_PERMISSION";
    /**
     * Set when storage permission must be granted before camera permission is requested;
     * onPermissionGranted clears it as it moves on to CAMERA.
     */
    private boolean mChainedCameraPermission;
    private static final String EXTRA_REQUEST_PERMISSION_FOR_GALLERY = "EXTRA_REQUEST_PERMISSION_FOR_GALLERY";
    /**
     * Set by the gallery option so that a later READ_EXTERNAL_STORAGE grant opens the picker;
     * cleared as the picker starts.
     */
    private boolean mRequestPermissionForGallery;
    /**
     * Starts true and is set again on each helper pause; any grant or denial clears it, so the
     * storage check on resume runs only while no permission result has arrived since the last
     * pause.
     */
    private boolean mRequestPermissionOnResume = true;
    /**
     * JPEG quality on the 0 to 100 scale used when compressing resized bitmaps.
     */
    private static final int DEFAULT_PICTURE_QUALITY = 80;
    //Set once the add-photo dialog has been shown; only then is storage permission re-requested on resume.
    private boolean mHasRequestedPermissions = false;

    /**
     * Receives the chosen image path, resized JPEG bytes or a resize failure, and the delete
     * choice from the dialog.
     */
    public interface CameraGalleryHelperObserver{
        void handleBitmapReturned(String imagePath);

        void handleResizedBitmapBytes(byte[] bitmapBytes);

        void handleResizedBitmapFailed(Exception ex);

        void handleDeletePicture();
    }

    /**
     * Gets the PermissionsHelper through the activity's support FragmentManager and registers this
     * object for its grant, denial, pause and resume callbacks, which drive the rest of the flow.
     */
    public CameraGalleryHelper(FragmentActivity activity, CameraGalleryHelperObserver observer){
        this.mContext = activity;
        this.mObserver = observer;

        mPermissionsHelper = PermissionsHelper.getPermissionsHelper(mContext.getSupportFragmentManager());
        mPermissionsHelper.setOnRequestPermissionListener(this);
    }

    /**
     * Finds the file path of a picked image by querying the MediaStore DATA column of the returned
     * URI and reading the first row; loadInBackground is called directly, so the query runs on the
     * calling thread. A RuntimeException, such as from an empty cursor, leaves result at its
     * initial value and is not rethrown, and the cursor is closed in every case.
     */
    private String handleGalleryResult(Intent data) {
        String result = "";
        Cursor cursor = null;
        try{
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            CursorLoader cursorLoader = new CursorLoader(this.mContext, selectedImage, filePathColumn, null, null, null);
            cursor = cursorLoader.loadInBackground();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(columnIndex);
        }catch (RuntimeException ex){
            String error = "Error handling gallery result: " + ex.toString();
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Launches an app that handles ACTION_IMAGE_CAPTURE and gives it a content URI for a new file,
     * so the full-size photo is written there. If no camera app resolves, a toast is shown. If the
     * file is null or does not exist, nothing is launched and no message appears.
     */
    private void startCameraActivity(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(this.mContext.getPackageManager()) != null) {
            File photoFile = ImageUtils.createImageFile();
            if (photoFile != null && photoFile.exists()) {
                this.mImagePath = photoFile.getAbsolutePath();
                // The authority must match a FileProvider declared by the app, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(this.mContext,
                        "com.cyletix.vula.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Lets the camera app read and write the content URI it was given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                this.mContext.startActivityForResult(takePictureIntent, RequestCode.REQUEST_CODE_CAMERA.getIntegerCode());
            }
        }else{
            Toast.makeText(this.mContext, this.mContext.getResources().getString(R.string.error_require_camera),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps an ACTION_PICK over external image media in a chooser so the user picks the gallery
     * app; the result returns under REQUEST_CODE_GALLERY.
     */
    private void startGalleryActivity(){
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        takePictureIntent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(takePictureIntent, this.mContext.getString(R.string.title_image_chooser));

        this.mContext.startActivityForResult(chooserIntent, RequestCode.REQUEST_CODE_GALLERY.getIntegerCode());
    }

    private void startVulaCameraActivity(){
        Intent intent = new Intent(this.mContext, CameraActivity.class);
        intent.putExtra("requestCode", 50);
        this.mContext.startActivityForResult(intent, RequestCode.REQUEST_CODE_VULA_CAMERA.getIntegerCode());
    }

    /**
     * Builds the options in a fixed order: camera, gallery, then light-on and delete only when
     * requested. Setting mHasRequestedPermissions here turns on the storage re-check in
     * onPermissionsHelperResumed.
     */
    public void createAddPhotoDialog(boolean displayDelete, boolean displayLightOn){
        mHasRequestedPermissions = true;
        String title = this.mContext.getString(R.string.title_add_photo);
        String cancel = this.mContext.getString(android.R.string.cancel);
        List<String> options = new ArrayList<>();
        options.add(this.mContext.getResources().getString(R.string.item_camera));
        options.add(this.mContext.getResources().getString(R.string.item_gallery));
        if(displayLightOn){
            options.add(this.mContext.getResources().getString(R.string.item_take_photo_with_light_on));
        }
        if(displayDelete){
            options.add(this.mContext.getResources().getString(R.string.item_delete));
        }
        final CharSequence [] items = options.toArray(new CharSequence[options.size()]);

        // Matches the tapped item by its text rather than its index, because the optional items
        // shift positions; with displayLightOn false and displayDelete true, delete sits at index
        // 2 instead of 3.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                CharSequence option = items[index];
                if(option.equals(mContext.getString(R.string.item_camera))){
                    mRequestPermissionForSystemCamera = true;
                    // If both storage permissions are held, only CAMERA is requested. Otherwise
                    // WRITE is requested first, and onPermissionGranted then asks for READ if
                    // needed and then CAMERA.
                    if(mPermissionsHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && mPermissionsHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        mChainedCameraPermission = false;
                        mPermissionsHelper.requestPermission(Manifest.permission.CAMERA);
                    }else {
                        mChainedCameraPermission = true;
                        mPermissionsHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                }else if(option.equals(mContext.getString(R.string.item_gallery))){
                    mRequestPermissionForGallery = true;
                    mChainedCameraPermission = false;
                    mPermissionsHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

                }else if(option.equals(mContext.getString(R.string.item_take_photo_with_light_on))){
                    // Light-on leads to the in-app camera and requests only CAMERA, leaving the
                    // storage flags untouched.
                    mRequestPermissionForSystemCamera = false;
                    mPermissionsHelper.requestPermission(Manifest.permission.CAMERA);

                }else if(option.equals(mContext.getString(R.string.item_delete))){
                    mObserver.handleDeletePicture();

                }
                dialog.dismiss();
            }
        };
        mAlertDialog = DialogUtils.createAlertDialog(mContext, title, null, true,
                items, clickListener, cancel, null);
        TextView alertTitleView = (TextView) mAlertDialog.findViewById(R.id.title);
        alertTitleView.setGravity(Gravity.LEFT);
    }

    public void dismissDialog(){
        DialogUtils.dismissAlertDialog(this.mContext, this.mAlertDialog);
        this.mAlertDialog = null;
    }

    public String getImagePath(){
        return this.mImagePath;
    }

    /**
     * Returns false for any non-OK result or unrecognised request code so the caller can handle
     * it. Returns true for the three photo codes, even when a toast reports a missing image.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode != Activity.RESULT_OK){
            return false;
        }

        switch (RequestCode.fromInteger(requestCode)){
            case REQUEST_CODE_CAMERA:
                // The path was set in startCameraActivity, or restored by restoreInstanceState if
                // the activity was recreated while the camera app was open.
                if(this.mImagePath != null){
                    this.mObserver.handleBitmapReturned(this.mImagePath);
                }else{
                    Toast.makeText(this.mContext, "Failed to save image. Please try again later.",
                            Toast.LENGTH_SHORT).show();
                }

                return true;
            case REQUEST_CODE_GALLERY:
                if(data != null){
                    // The observer is called even when the lookup failed, with whatever
                    // handleGalleryResult returned.
                    this.mImagePath = handleGalleryResult(data);
                    this.mObserver.handleBitmapReturned(this.mImagePath);

                }else{
                    Toast.makeText(this.mContext, "Failed to save image. Please try again later.",
                            Toast.LENGTH_SHORT).show();
                }

                return true;
            case REQUEST_CODE_VULA_CAMERA:
                if(data != null){
                    // getStringExtra yields null when CameraActivity did not put the extra, and
                    // that null goes on to the observer.
                    this.mImagePath = data.getStringExtra(EXTRA_IMAGE_PATH);
                    this.mObserver.handleBitmapReturned(this.mImagePath);
                }
                else{
                    Toast.makeText(this.mContext, "Failed to save image. Please try again later.",
                            Toast.LENGTH_SHORT).show();
                }

                return true;
            default:
                return false;
        }

    }

    /**
     * A denial only stops the resume-time storage check; the pending choice flags keep their
     * values.
     */
    @Override
    public void onPermissionDenied(String permission) {
        mRequestPermissionOnResume = false;
    }

    /**
     * Advances the permission chain. WRITE leads to READ if it is missing, otherwise to CAMERA.
     * READ leads to CAMERA when chained, or to the gallery picker when the gallery was chosen.
     * CAMERA opens the system or the in-app camera. For example, choosing camera with no storage
     * access goes WRITE, READ, CAMERA, then startCameraActivity.
     */
    @Override
    public void onPermissionGranted(String permission) {
        mRequestPermissionOnResume = false;

        if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)){
            if(mChainedCameraPermission){
                mChainedCameraPermission = false;
                mPermissionsHelper.requestPermission(Manifest.permission.CAMERA);
            }else if(this.mRequestPermissionForGallery) {
                this.mRequestPermissionForGallery = false;
                this.startGalleryActivity();
            }

        }else if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)){
            if(!mPermissionsHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
                mPermissionsHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }else {
                mChainedCameraPermission = false;
                mPermissionsHelper.requestPermission(Manifest.permission.CAMERA);
            }
        }else if(Manifest.permission.CAMERA.equals(permission)){
            if(this.mRequestPermissionForSystemCamera){
                this.startCameraActivity();
            }else{
                this.startVulaCameraActivity();
            }
        }
    }

    /**
     * Re-arms the storage check for the next resume.
     */
    @Override
    public void onPermissionsHelperPaused() {
        mRequestPermissionOnResume = true;
    }

    /**
     * Once the dialog has been shown, and no permission result has arrived since the last pause,
     * asks again for READ_EXTERNAL_STORAGE if it is still missing. In any other case the flag is
     * cleared.
     */
    @Override
    public void onPermissionsHelperResumed() {
        if(mHasRequestedPermissions && mRequestPermissionOnResume){
            if(!mPermissionsHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
                mPermissionsHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

        }else{
            mRequestPermissionOnResume = false;
        }
    }

    /**
     * Loads anything Glide accepts into the view. A thumbnail at DEFAULT_THUMBNAIL_SCALE of the
     * request appears first, then the center-cropped image passed through RoundImageTransform.
     */
    public void processFileImageIntoRoundedImageView(Object imageFile, ImageView imageView){
        GlideApp.with(this.mContext).load(imageFile)
                .thumbnail(DEFAULT_THUMBNAIL_SCALE)
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .centerCrop()
                        .transform(new RoundImageTransform())).into(imageView);
    }

    /**
     * Asynchronously decodes the image to a center-cropped bitmap of width by height, compresses
     * it to JPEG at DEFAULT_PICTURE_QUALITY and passes the bytes to the observer. A load failure
     * goes to handleResizedBitmapFailed instead, so the observer hears about either outcome.
     */
    public void processImageFileToResizedImageBytes(Object imageFile, int width, int height){
        GlideApp.with(this.mContext).asBitmap().load(imageFile)
                .apply(new RequestOptions().override(width, height).centerCrop())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmapResource, Transition<? super Bitmap> transition) {
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        bitmapResource.compress(Bitmap.CompressFormat.JPEG, DEFAULT_PICTURE_QUALITY, bs);
                        byte [] bitmapBytes = bs.toByteArray();
                        mObserver.handleResizedBitmapBytes(bitmapBytes);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        //Load failures are reported to the observer.
                        mObserver.handleResizedBitmapFailed(new Exception("Failed to load image for resizing"));
                    }
                });
    }

    /**
     * Needs a non-null bundle. The path is read only when its key is present, so an existing path
     * is not replaced by null; missing boolean keys read as false.
     */
    public void restoreInstanceState(Bundle savedInstanceState){
        if(savedInstanceState.containsKey(EXTRA_IMAGE_PATH)){
            this.mImagePath = savedInstanceState.getString(EXTRA_IMAGE_PATH);
        }
        this.mChainedCameraPermission = savedInstanceState.getBoolean(EXTRA_CHAINED_CAMERA_PERMISSION);
        this.mRequestPermissionForGallery = savedInstanceState.getBoolean(EXTRA_REQUEST_PERMISSION_FOR_GALLERY);
        this.mRequestPermissionForSystemCamera = savedInstanceState.getBoolean(EXTRA_REQUEST_PERMISSION_FOR_SYSTEM_CAMERA);
    }

    /**
     * Writes the path only when it is non-empty, which pairs with the containsKey check on
     * restore; the three flags are always written.
     */
    public void saveInstanceState(Bundle outState){
        if(!TextUtils.isEmpty(this.mImagePath)){
            outState.putString(EXTRA_IMAGE_PATH, this.mImagePath);
        }
        outState.putBoolean(EXTRA_CHAINED_CAMERA_PERMISSION, this.mChainedCameraPermission);
        outState.putBoolean(EXTRA_REQUEST_PERMISSION_FOR_GALLERY, this.mRequestPermissionForGallery);
        outState.putBoolean(EXTRA_REQUEST_PERMISSION_FOR_SYSTEM_CAMERA, this.mRequestPermissionForSystemCamera);
    }
}
