/*
 * A Handler that forwards messages to an IHandler held only by weak reference, so the handler does
 * not keep the receiver alive.
 */
package com.quadara.yogrt.android.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    public interface IHandler {
        void handleMessage (Message msg);
    }

    private WeakReference<IHandler> mWeakRef;

    public WeakHandler(IHandler iHandler) {
        mWeakRef = new WeakReference<>(iHandler);
    }

    @Override
    public void handleMessage(final Message msg) {
        if (mWeakRef == null) {
            return;
        }
        IHandler iHandler = mWeakRef.get();
        // Once the receiver has been collected, messages are dropped.
        if (iHandler != null) {
            iHandler.handleMessage(msg);
        }
    }

}
