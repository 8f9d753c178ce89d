/*
 * Resolves the file path of an image chosen through an intent by reading the media DATA column for
 * the intent's URI. If that gives no path on API 19 and later, it takes the part after the colon
 * in the document id and looks that up by _ID in external images. Any RuntimeException along the
 * way shows a short toast and yields null.
 */
package com.cyletix.vula.util;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.cyletix.vula.R;
import com.cyletix.vula.app.VulaApplication;

public class GalleryHelper {

    public static String imageFilenameFromIntent(Intent data){
        String realPath = null;
        Uri imageURI = null;

        try {
            imageURI = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // loadInBackground is called directly here, so the query runs on the calling thread.
            Cursor cursor = new CursorLoader(VulaApplication.getContext(), imageURI, filePathColumn,  null, null, null).loadInBackground();
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    realPath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }

            // Fall back to looking up the document id in the media store
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (realPath == null)) {
                String wholeID = DocumentsContract.getDocumentId(imageURI);
                // A document id of "image:42" gives "42"; an id without a colon throws
                // ArrayIndexOutOfBoundsException, which the catch below turns into a toast and a
                // null result.
                String id = wholeID.split(":")[1];
                String[] column = { MediaStore.Images.Media.DATA };
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor1 = VulaApplication.getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);

                int columnIndex1 = cursor1.getColumnIndex(column[0]);

                if (cursor1.moveToFirst()) {
                    realPath = cursor1.getString(columnIndex1);
                }
                cursor1.close();
            }


        } catch (RuntimeException ex){
            realPath = null;
            Toast.makeText(VulaApplication.getContext(), R.string.error_adding_photo, Toast.LENGTH_SHORT).show();
        }

        return realPath;
    }
}
