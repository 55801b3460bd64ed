/*
 * Runs share, invite, payment, login and "more" flows for the SDK as one activity. Each static
 * launcher packs a type code into an ActivityBundle under the "data" extra, with payment ids
 * sometimes as separate extras, and starts this activity. onCreate switches on that code, asks for
 * runtime permissions where needed, then either delegates to Yogrt2ActivityCycle or shows a
 * fragment in fragment_container. Permission answers come back through onRequestPermissionsResult,
 * and login results through mCoinsCallback. SDK popups are disabled while the activity lives, and
 * onDestroy restores them and reports a login failure if a login was started but no token exists.
 */
package com.quadara.yogrt.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;
import com.quadara.yogrt.android.entity.ProductInfo;
import com.quadara.yogrt.android.fragment.ChoosePayTypeFragment;
import com.quadara.yogrt.android.fragment.FragmentSwitcher;
import com.quadara.yogrt.android.fragment.HomeFragment;
import com.quadara.yogrt.android.fragment.MogCarPayFragment;
import com.quadara.yogrt.android.fragment.MoreFragment;
import com.quadara.yogrt.android.fragment.UserInfoFragment;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.UpdateCoinsRequest;
import com.quadara.yogrt.android.request.YogrtEventCode;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.PayUtils;
import com.quadara.yogrt.android.utils.UetLog;
import com.facebook.CallbackManager;

public class Yogrt2Activity extends FragmentActivity{
    /**
     * Extra keys used by createOrder2 and the coin-type createOrder; in cases 8 and 9 all intent
     * extras are handed to ChoosePayTypeFragment as its arguments, so these keys travel with them.
     */
    public final static String PAYMENT_COIN_TYPE = "payment2_coinType";
    public final static String PAYMENT_ORGINE_ID = "payment2_orgineId";
    public final static String PAYMENT_GOOGLE_ID = "payment2_googleId";
    private ChoosePayTypeFragment paymentFragment;
    private CallbackManager mCallbackManager;
    /**
     * Created with the activity, told of onCreate and onDestory, and given first pick of activity
     * results; it does the share, invite and order work for types 1 to 4.
     */
    private Yogrt2ActivityCycle mActivityCycle = new Yogrt2ActivityCycle();
    /**
     * Popup state as found at creation; popups are switched off for this activity's lifetime and
     * switched back on in onDestroy only when this was true.
     */
    private boolean oldPopEnable;
    /**
     * Set whenever a login screen is shown; onDestroy reports a login failure if this is set and
     * the SDK still has no access token.
     */
    private boolean mIsStartLogin = false;
    /**
     * A result for this code finishes the activity, granted or not, unless it was a permanent
     * denial, which shows the settings dialog instead.
     */
    private static final int REQUEST_PERMISSION = 11;
    /**
     * Storage read/write request for image sharing; the share runs from onRequestPermissionsResult
     * once both are granted.
     */
    private static final int REQUEST_PERMISSION_RW = 12;
    /**
     * Copied from the bundle so mCoinsCallback can tell a login check (10) from a login request
     * (5).
     */
    private int type;

    /**
     * Type 1: carries the image path; on Android M and later onCreate asks for storage permissions
     * before sharing.
     */
    public static void shareImage(Activity activity, String path) {
        ActivityBundle bundle = new ActivityBundle();
        bundle.type = 1;
        bundle.image = path;
        Intent intent = new Intent(activity, Yogrt2Activity.class);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }

    /**
     * Type 2; a null activity makes this a silent no-op.
     */
    public static void shareLink(Activity activity, String link, String title, String description) {
        if (activity == null) {
            return;
        }
        ActivityBundle bundle = new ActivityBundle();
        bundle.type = 2;
        bundle.title = title;
        bundle.description = description;
        bundle.shareLink = link;
        Intent intent = new Intent(activity, Yogrt2Activity.class);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }

    /**
     * Type 3; the preview image is carried in the shareLink field, which onCreate passes on as the
     * second argument to inviteFriends.
     */
    public static void inviteFriends(Activity activity, String appLink, String previewImage) {
        if (activity == null) {
            return;
        }
        ActivityBundle bundle = new ActivityBundle();
        bundle.type = 3;
        bundle.appLink = appLink;
        bundle.shareLink = previewImage;
        Intent intent = new Intent(activity, Yogrt2Activity.class);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }

    /**
     * Type 4 launcher. SMS products first show a confirm dialog with the price and added coin
     * count; only confirm starts the activity, while cancel just dismisses. Other product types
     * start it at once. productInfo must be non-null, since its type is read before any check.
     */
    static void createOrder(final Activity context, final String orgineId, final ProductInfo productInfo) {
        if (context == null) {
            return;
        }
        if (productInfo.getType() == PayUtils.PAY_TYPE_SMS) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The added coin count is concatenated with an empty string so it fills the format as
            // text.
            builder.setMessage(context.getString(R.string.smspay_dialog, productInfo.getPrice(), "" + productInfo.getAdditiveCoin()));
            builder.setTitle("SMSPay");
            builder.setPositiveButton(context.getString(R.string.smspay_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Yogrt2Activity.ActivityBundle bundle = new Yogrt2Activity.ActivityBundle();
                    bundle.type = 4;
                    bundle.orginID = orgineId;
                    bundle.productId = productInfo.getId();
                    Intent intent = new Intent(context, Yogrt2Activity.class);
                    intent.putExtra("data", bundle);
                    context.startActivity(intent);
                }
            });
            builder.setNegativeButton(context.getString(R.string.smspay_cancel), new
                    DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

        } else {
            ActivityBundle bundle = new ActivityBundle();
            bundle.type = 4;
            bundle.orginID = orgineId;
            bundle.productId = productInfo.getId();
            Intent intent = new Intent(context, Yogrt2Activity.class);
            intent.putExtra("data", bundle);
            context.startActivity(intent);
        }
    }
    public static void requestBluePay() {

    }

    /**
     * Type 8: both ids go as separate extras, not bundle fields, and reach ChoosePayTypeFragment
     * unchanged after the permission and token checks.
     */
    public static void createOrder2(Activity activity, String oginId, String googleProductId) {
        Intent intent = new Intent(activity, Yogrt2Activity.class);
        Yogrt2Activity.ActivityBundle bundle = new Yogrt2Activity.ActivityBundle();
        bundle.type = 8;
        intent.putExtra(PAYMENT_GOOGLE_ID, googleProductId);
        intent.putExtra(PAYMENT_ORGINE_ID, oginId);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }


    /**
     * Type 9: like type 8 but carries a coin type instead of a store product id.
     */
    static void createOrder(Activity activity, String orginId, int coinType) {
        Intent intent = new Intent(activity, Yogrt2Activity.class);
        Yogrt2Activity.ActivityBundle bundle = new Yogrt2Activity.ActivityBundle();
        bundle.type = 9;
        intent.putExtra(PAYMENT_COIN_TYPE, coinType);
        intent.putExtra(PAYMENT_ORGINE_ID, orginId);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }

    /**
     * Type 5: with a token, the coin balance is refreshed and UserInfoFragment shown on success;
     * without one, HomeFragment is shown and a login counts as started.
     */
    public static void requestLogin(Activity activity) {
        if (activity == null) {
            return;
        }
        ActivityBundle bundle = new ActivityBundle();
        bundle.type = 5;
        Intent intent = new Intent(activity, Yogrt2Activity.class);
        intent.putExtra("data", bundle);
        intent.setAction("user_info");
        activity.startActivity(intent);
    }

    /**
     * Type 10 follows the type 5 path, but on a successful refresh it reports login success to the
     * SDK and finishes instead of showing user info.
     */
    public static void checkLogin(Activity activity) {
        if (activity == null) {
            return;
        }
        ActivityBundle bundle = new ActivityBundle();
        bundle.type = 10;
        Intent intent = new Intent(activity, Yogrt2Activity.class);
        intent.putExtra("data", bundle);
        intent.setAction("user_info");
        activity.startActivity(intent);
    }


    /**
     * Type 6: shows MoreFragment with a close button and no permission check.
     */
    public static void requestMore(Activity activity) {
        if (activity == null) {
            return;
        }
        ActivityBundle bundle = new ActivityBundle();
        bundle.type = 6;
        Intent intent = new Intent(activity, Yogrt2Activity.class);
        intent.putExtra("data", bundle);
        activity.startActivity(intent);
    }

    /**
     * Assigned only for types 4 (non-Google), 5, 6 and 10; for other types it stays null and
     * showLoading and stopLoading do nothing.
     */
    private ImageView mLoading;
    private UpdateCoinsRequest mUpdateRequest;
    private ImageButton mCloseBtn;
    /**
     * Shows the spinner and starts its frame animation if not already running; the cast requires
     * the ImageView's drawable to be an AnimationDrawable.
     */
    public void showLoading() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
            AnimationDrawable anim = (AnimationDrawable) mLoading.getDrawable();
            if (!anim.isRunning()) {
                anim.start();
            }
        }
    }

    /**
     * Hides the spinner and stops its animation; called from callbacks and onDestroy, so it must
     * tolerate a null view.
     */
    public void stopLoading() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
            AnimationDrawable anim = (AnimationDrawable) mLoading.getDrawable();
            if (anim.isRunning()) {
                anim.stop();
            }
        }
    }

    public Yogrt2ActivityCycle getActivityCycle() {
        return mActivityCycle;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // When recreated from saved state the activity finishes at once rather than replaying the
        // launch request.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // Reads the popup flag before changing it, so onDestroy restores the caller's setting.
        oldPopEnable = YogrtSdk2.getInstance().isPopEnable();
        if (oldPopEnable) {
            YogrtSdk2.getInstance().setPopEnable(false);
        }
        // Runs before the bundle check, so the cycle helper sees onCreate even when the activity
        // finishes at once, matching its onDestory call.
        mActivityCycle.onCreate(this);
        ActivityBundle bundle = getIntent().getParcelableExtra("data");
        if (bundle == null) {
            finish();
            return;
        }
        type = bundle.type;
        boolean isGoogleProduct = false;
        // true when the loading indicator should be hidden after setup
        boolean doneLoading = false;
        // Types 1 to 3 return without a layout or spinner; the work is left entirely to
        // mActivityCycle.
        switch (bundle.type) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Marshmallow+
                    if (ActivityCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat
                            .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The answer arrives in onRequestPermissionsResult under
                        // REQUEST_PERMISSION_RW, which re-reads the bundle and shares then.
                        ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                                .READ_EXTERNAL_STORAGE
                        }, REQUEST_PERMISSION_RW);
                    } else {
                        mActivityCycle.shareImage(bundle.image);
                    }
                } else {
                    // Lollipop or older version
                    mActivityCycle.shareImage(bundle.image);
                }
                return;
            case 2:
                mActivityCycle.shareLink(bundle.shareLink, bundle.title, bundle.description);
                return;
            case 3:
                mActivityCycle.inviteFriends(bundle.appLink, bundle.shareLink);
                return;
            case 4:
                // Without phone-state permission the request is made and setup stops; the result
                // handler then finishes the activity, so the caller must launch again.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat
                            .requestPermissions(this, new String[] { Manifest.permission
                                    .READ_PHONE_STATE }, REQUEST_PERMISSION);
                    return;
                }
                String orginId = bundle.orginID;
                // A null product is logged and setup stops without setting any layout.
                ProductInfo productInfo = YogrtSdk2.getInstance()
                        .getProductInfo(bundle.productId);
                if (productInfo == null) {
                    UetLog.error("Yogrt2Activity", "product info is null " + bundle.productId);
                    return;
                }
                // Google products get no layout here, which also keeps them out of the spinner and
                // close-button block at the end.
                isGoogleProduct = productInfo.getType() == PayUtils.PAY_TYPE_GOOGLE;
                if (!isGoogleProduct) {
                    setContentView(R.layout.yoplay_activity_yogrt);
                    findViewById(R.id.fragment_container).setVisibility(View.GONE);
                }
                // MOG products show MogCarPayFragment with productId and orgineId arguments and
                // stop the spinner; other non-Google types start the order through mActivityCycle
                // with the spinner left running.
                if (productInfo.getType() == PayUtils.PAY_TYPE_MOG) {
                    findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                    Bundle args = new Bundle();
                    args.putInt("productId", bundle.productId);
                    args.putString("orgineId", orginId);
                    FragmentSwitcher.replaceFragment(this, MogCarPayFragment.class, args);
                    doneLoading = true;
                } else {
                    if (productInfo != null) {
                        mActivityCycle.createOrder(productInfo, orginId, null);
                    }
                }
                break;
            // Types 5 and 10 share setup: visible fragment container and close button, then a
            // branch on whether an access token exists.
            case 5:
            case 10:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat
                            .requestPermissions(this, new String[]{Manifest.permission
                                    .READ_PHONE_STATE}, REQUEST_PERMISSION);
                    return;
                }
                setContentView(R.layout.yoplay_activity_yogrt);
                findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                // No token means showing HomeFragment and marking a login as started; a token
                // means a coin refresh whose callback picks the next screen while the spinner
                // runs.
                AccessToken token = YogrtSdk2.getInstance().getAccessToken();
                if (token == null) {
                    SetStartLogin();

                    HomeFragment fragment = new HomeFragment();
                    getSupportFragmentManager()
                            .beginTransaction().replace(
                            R.id.fragment_container, fragment).commit();
                    doneLoading = true;
                } else {
                    // The request is created and its callback registered only once per activity,
                    // then re-aimed at the current user id.
                    if (mUpdateRequest == null) {
                        mUpdateRequest = new UpdateCoinsRequest();
                        mUpdateRequest.register(mCoinsCallback);
                    }
                    mUpdateRequest.setRequest(token.getUid());
                    mUpdateRequest.run();
                }
                break;
            case 6:
                setContentView(R.layout.yoplay_activity_yogrt);
                findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
                MoreFragment moreFragment = new MoreFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, moreFragment).commit();
                doneLoading = true;
                break;
            // Types 8 and 9 share the payment chooser; pay_loading is hidden directly because
            // mLoading is never assigned for these types.
            case 9:
            case 8:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat
                            .requestPermissions(this, new String[] { Manifest.permission
                                    .READ_PHONE_STATE }, REQUEST_PERMISSION);
                    return;
                }
                setContentView(R.layout.yoplay_activity_yogrt);
                findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                findViewById(R.id.pay_loading).setVisibility(View.GONE);
                AccessToken accessToken = YogrtSdk2.getInstance().getAccessToken();
                if (accessToken == null) {
                    // Without a token the login screen is shown and setup returns, leaving
                    // paymentFragment null, so a back press then sends no pay-cancel event.
                    SetStartLogin();
                    HomeFragment fragment = new HomeFragment();
                    getSupportFragmentManager()
                            .beginTransaction().replace(
                            R.id.fragment_container, fragment).commit();
                    return;
                }
                paymentFragment = new ChoosePayTypeFragment();
                // All intent extras, including the PAYMENT_ keys and the "data" bundle, become the
                // fragment's arguments.
                Bundle extras = getIntent().getExtras();
                paymentFragment.setArguments(extras);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, paymentFragment).commit();
                break;
            // An unknown type sets no layout, and the block below skips it.
            default:
                doneLoading = true;
        }
        // Only these types have both pay_loading and btn_close wired. For example, type 5 with a
        // token leaves doneLoading false, so the spinner runs until mCoinsCallback stops it.
        if ((bundle.type == 4 && !isGoogleProduct) || bundle.type == 5 || bundle.type == 6 || bundle.type == 10) {
            mLoading = findViewById(R.id.pay_loading);

            mCloseBtn = findViewById(R.id.btn_close);
            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(R.id.pager_container);
            if (doneLoading) {
                stopLoading();
            } else {
                showLoading();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // paymentFragment is set only for types 8 and 9 with a token; leaving then reports
        // EVENT_PAY_CANCEL with empty strings and zero.
        if (paymentFragment != null) {
            YogrtSdk2.getInstance().getChangeNotify().notifyPay(YogrtEventCode.EVENT_PAY_CANCEL.getCode(), "", "", 0);
        }
        super.onBackPressed();
    }

    public void SetStartLogin() {
        mIsStartLogin = true;
    }

    /**
     * Tells the cycle helper first, stops any spinner, reports a failed login if one was started
     * and no token exists, then re-enables popups if they were on at creation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityCycle.onDestory(this);
        stopLoading();
        if (mIsStartLogin && YogrtSdk2.getInstance().getAccessToken() == null) {
            YogrtSdk2.getInstance().getChangeNotify().notifyLoginFailed();
        }
        if (oldPopEnable) {
            YogrtSdk2.getInstance().setPopEnable(true);
        }
    }

    /**
     * Creates the callback manager lazily; the call in onActivityResult also ensures the field is
     * set before it is used there.
     */
    public CallbackManager getCallbackManager() {
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
        return mCallbackManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adjust session tracking is paired with onPause.
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getCallbackManager() != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (!mActivityCycle.handleActivityResult(requestCode, resultCode, data)) {
            HomeFragment f = FragmentSwitcher.getFragment(this, HomeFragment.class);
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            Log.e("KOS", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // An empty result array, as from an interrupted request, runs no branch and the activity
        // stays open. A permanent denial (denied with no rationale to show) shows a dialog and
        // returns, so later entries are not examined.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                // The permission was denied permanently, so it can't be requested again.
                new AlertDialog.Builder(this)
                        .setMessage("Application requires some necessary permissions. Please " +
                                "tap 'SETTING' - 'PERMISSIONS' to grant.")
                        .setPositiveButton("SETTING", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings
                                        .ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getApplicationContext()
                                        .getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                dialog.dismiss();
                                finish();
                            }
                        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).show();
                return;
            } else if (requestCode == REQUEST_PERMISSION) {
                finish();
            } else if (requestCode == REQUEST_PERMISSION_RW && i == grantResults.length - 1) {
                // Share Image, once, after every permission's result has been checked
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest
                        .permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The image path is read again from the launch intent because onCreate
                    // returned before keeping it.
                    Yogrt2Activity.ActivityBundle bundle = getIntent().getParcelableExtra
                            ("data");
                    if (bundle != null && bundle.type == 1) {
                        mActivityCycle.shareImage(bundle.image);
                    }
                } else {
                    finish();
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Carries the launch request from the static launchers to onCreate. Which fields are filled
     * depends on type: inviteFriends stores its preview image in shareLink, and payment ids travel
     * as separate intent extras.
     */
    public static class ActivityBundle implements Parcelable {
        /**
         * Required by Parcelable so the bundle can be rebuilt from the intent extra.
         */
        public static final Creator<ActivityBundle> CREATOR = new Creator<ActivityBundle>() {
            @Override
            public ActivityBundle createFromParcel(Parcel in) {
                return new ActivityBundle(in);
            }

            @Override
            public ActivityBundle[] newArray(int size) {
                return new ActivityBundle[size];
            }
        };

        ActivityBundle() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a new field must be added
         * at the same position in both.
         */
        protected ActivityBundle(Parcel in) {
            type = in.readInt();
            image = in.readString();
            shareLink = in.readString();
            title = in.readString();
            description = in.readString();
            appLink = in.readString();
            orginID = in.readString();
            productId = in.readInt();
            payType = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeString(image);
            dest.writeString(shareLink);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(appLink);
            dest.writeString(orginID);
            dest.writeInt(productId);
            dest.writeInt(payType);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        /**
         * type is public for the launchers; the private fields are still set directly from the
         * enclosing activity's static methods.
         */
        public int type;
        private String image;
        private String shareLink;
        private String title;
        private String description;
        private String appLink;
        private String orginID;
        private int productId;
        private int payType;
    }

    /**
     * On success, type 10 reports login success with the current token and finishes, while other
     * types show UserInfoFragment. On failure, code 1115 shows HomeFragment, the screen used when
     * no token exists, and marks a login as started; any other code finishes.
     */
    private BaseRequest.Callback mCoinsCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            if (type == 10) {
                YogrtSdk2.getInstance().getChangeNotify().notifyLogin(YogrtEventCode.EVENT_SUCCESS.getCode(),YogrtSdk2.getInstance().getAccessToken());
                finish();
            } else {
                stopLoading();
                FragmentSwitcher.replaceFragment(Yogrt2Activity.this, UserInfoFragment.class, null);
            }
        }

        @Override
        public void onFail(int code) {
            stopLoading();
            if (code == 1115) {
                SetStartLogin();
                HomeFragment f = new HomeFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, f).commit();
            } else {
                finish();
            }
        }
    };
}
