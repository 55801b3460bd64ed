/*
 * Shows a login or registration success screen with the account's uid and password from the SDK's
 * access token. On the button, it saves an image of these details with a timestamp to external
 * storage. A click checks both storage permissions and either requests the missing ones or posts
 * the save runnable; the permission result posts the same runnable once both are granted. The save
 * inflates a separate layout off screen, sizes it to portrait screen dimensions and draws it to a
 * bitmap. It writes a PNG, asks the media scanner to index it, then finishes the activity.
 */
package com.quadara.yogrt.android.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk2;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomButton2View;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SuccessFragment extends BaseLoginFragment implements View.OnClickListener {

    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 11;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TextView mTxtSuccess;
    private TextView mTxtYoid;
    private TextView mTxtPassword;
    private CustomButton2View btnSaveAlbum;
    /**
     * Reused between clicks and cleared at the start of each one.
     */
    private List<String> mPermissionList = new ArrayList<>();
    AccessToken mAccessToken = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mAccessToken = YogrtSdk2.getInstance().getAccessToken();
        // Without a token there is nothing to show, so the activity is closed and no view is
        // returned.
        if (mAccessToken == null) {
            getActivity().finish();
            return null;
        }

        View root = inflater.inflate(R.layout.yoplay_fragment_success, container, false);

        mTxtSuccess = (TextView) root.findViewById(R.id.txt_success);
        mTxtYoid = (TextView) root.findViewById(R.id.txt_yoid);
        mTxtPassword = (TextView) root.findViewById(R.id.txt_password);
        btnSaveAlbum = (CustomButton2View) root.findViewById(R.id.btn_save_album);

        // Requires an arguments bundle; a missing "new_user" reads as false and shows the login
        // text.
        if (getArguments().getBoolean("new_user"))
            mTxtSuccess.setText(R.string.register_suc);
        else
            mTxtSuccess.setText(R.string.login_suc);
        // These prefixes are stripped again in saveAlbumToLocal, so the two must stay identical.
        mTxtYoid.setText("YOID: " + mAccessToken.getUid());
        mTxtPassword.setText("PASSWORD: " + mAccessToken.getPassword());

        btnSaveAlbum.setOnClickListener(this);

        return root;
    }

    @Override
    public void FragmentFinish() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save_album) {
            mPermissionList.clear();
            for (int i = 0; i < PERMISSIONS.length; i++) {
                if (ActivityCompat.checkSelfPermission(getContext(), PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(PERMISSIONS[i]);
                }
            }
            // Only the missing permissions are requested; when none are missing the save is posted
            // to the main thread right away.
            if (!mPermissionList.isEmpty()) {
                this.requestPermissions(mPermissionList.toArray(new String[mPermissionList.size()]), REQUEST_PERMISSION);
            } else {
                new Handler().post(runnable);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // Both permissions are rechecked directly instead of reading grantResults, so saving
            // proceeds only when both are now granted.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new Handler().post(runnable);
            } else {
                Tools.showToast(getActivity(), R.string.save_album_fail);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            saveAlbumToLocal();
        }
    };

    /**
     * Swapping in landscape keeps the image portrait; for example, a 1920x1080 landscape screen
     * yields width 1080 and height 1920.
     */
    private void saveAlbumToLocal() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int viewWidth = dm.widthPixels;
        int viewHeight = dm.heightPixels;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewWidth = dm.heightPixels;
            viewHeight = dm.widthPixels;
        }
        //Inflate the View.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent and never attached, so it has no size until layoutView
        // measures and lays it out.
        View view = inflater.inflate(R.layout.yoplay_archive_save_to_album, null, false);
        //Initial the content of view.
        TextView txtYoid = (TextView) view.findViewById(R.id.txt_yoid);
        TextView txtPassword = (TextView) view.findViewById(R.id.txt_password);
        TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
        // The raw values are recovered by stripping the display prefixes added in onCreateView.
        txtYoid.setText(String.valueOf(mTxtYoid.getText()).replace("YOID: ",""));
        txtPassword.setText(String.valueOf(mTxtPassword.getText()).replace("PASSWORD: ",""));
        // The timestamp uses the device's default locale and time zone.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        txtTime.setText(simpleFormat.format(date));
        //Layout the view.
        layoutView(view, viewWidth, viewHeight);
        //Get LinearLayout and save to Image.
        LinearLayout background = (LinearLayout) view.findViewById(R.id.layout_album);
        // Only the layout_album container is drawn, at the size the layout pass gave it.
        viewSaveToImage(background);
    }

    /**
     * Width is fixed exactly, while height wraps content up to 10000 pixels. The height argument
     * only affects the first layout call, and the final layout uses the measured size.
     */
    private void layoutView(View v, int width, int height) {
        v.layout(0, 0, width, height);
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST);
        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    /**
     * Writes the bitmap to the external storage root under the current time in milliseconds plus
     * ".png", then broadcasts a scan so galleries see it. PNG is lossless, so the quality argument
     * has no effect. On any failure it closes the stream, shows an error and returns without
     * finishing the activity.
     */
    private void viewSaveToImage(View view) {
        Log.i("fc", "view save to image begin");
        Bitmap cachebmp = loadBitmapFromView(view);
        FileOutputStream fos = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File sd = Environment.getExternalStorageDirectory();

                Log.i("fc", sd.toString());
                File picture = new File(sd, System.currentTimeMillis() + ".png");
                fos = new FileOutputStream(picture);
                cachebmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + picture.getPath())));
                Tools.showToast(getActivity(), R.string.save_album_suc);
            } else {
                // Unmounted storage is sent through the same catch path as a write failure.
                throw new Exception("创建文件失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            Tools.showToast(getActivity(), R.string.something_wrong);
            return;
        }
        // The activity is finished only after a successful save.
        view.destroyDrawingCache();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Draws the view at its current laid-out size onto a white background, since a new ARGB_8888
     * bitmap starts transparent. createBitmap rejects a zero width or height, so the view must
     * already be laid out.
     */
    private Bitmap loadBitmapFromView(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        v.layout(0, 0, w, h);
        v.draw(c);

        return bmp;
    }

    /**
     * This screen runs no request, so both loading hooks do nothing.
     */
    @Override
    protected void showLoading() {

    }

    @Override
    protected void hideLoading() {

    }
}
