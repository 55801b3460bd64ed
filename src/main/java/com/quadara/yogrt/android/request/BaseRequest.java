/*
 * Base for SDK server calls. Subclasses implement doRequest against the shared YogrtService and
 * report through success or failure, which post the registered Callback onto the main thread. init
 * must run once before any request so that the static context and service exist. The helpers treat
 * server code 0 as success.
 */
package com.quadara.yogrt.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadara.yogrt.android.server.ServerManager;
import com.quadara.yogrt.android.server.YogrtService;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.StatusResponse;

public abstract class BaseRequest {
    /**
     * Static and shared by every request; init sets it to the application context, so no activity
     * is kept.
     */
    static Context mContext;
    protected static Handler mHandler;
    protected static YogrtService mService;
    protected DataResponse<?> mResponse;
    /**
     * Stays -1 until a subclass stores a server code. run resets it, so a failure reported without
     * a server code carries -1.
     */
    protected int code = -1;
    protected Callback callback;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
        mService = ServerManager.getService(mContext);
    }

    public void register(Callback callback) {
        this.callback = callback;
    }

    public void unregister(Callback callback) {
        // Clears whichever callback is registered; the argument is not compared.
        this.callback = null;
    }

    public void run() {
        code = -1;
        doRequest();
    }

    protected void success() {
        if (callback != null) {
            if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
            // The callback is checked again inside the posted task, so unregistering before the
            // main thread runs it drops the result. The handler is created on the first report and
            // then shared.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onSuccess();
                }
            });
        }
    }

    protected void failure(final int code) {
        if (callback != null) {
            if (mHandler == null) mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onFail(code);
                }
            });
        }
    }


    protected boolean response(StatusResponse response){
        if (response == null) {
            return false;
        }
        return response.getCode() == 0;
    }

    /**
     * Needs both code 0 and non-null data; code 0 with no data counts as failure.
     */
    protected boolean dataResponse(DataResponse<?> response) {
        if (response == null)
            return false;
        if (response.getCode() == 0) {
            return response.getData() != null;
        }
        return false;
    }

    protected boolean responseNToast(StatusResponse response) {
        return response.getCode() == 0;
    }


    public DataResponse<?> getResponse() {
        return mResponse;
    }


    protected abstract void doRequest();

    public interface Callback {
        void onSuccess();
        void onFail(int code);
    }
}
