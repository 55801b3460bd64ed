/*
 * Turns server status codes into a success flag: 0 means success, and any other code, or a null
 * response, means failure.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;

import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.commons.http.entity.StatusResponse;

public class ResponseUtils {
    protected Context mApplicationContext;
    /**
     * Keeps the application context, so holding this object does not retain an Activity.
     */
    public ResponseUtils(Context applicationContext) {
        mApplicationContext = applicationContext.getApplicationContext();
    }

    public boolean responseCode(StatusResponse response) {
        if (response != null) {
            int code = response.getCode();
            if (code == 0) {
                return true;
            }
            return responseCode(code,true);
        }
        return false;
    }

    /**
     * Returns the generic something_wrong string whatever the code.
     */
    public static String mappingCode(Context context,int code){
        String errorString = context.getString(R.string.something_wrong);

        return errorString;
    }

    public boolean responseCode(int code, boolean isPop) {
        boolean success = false;
        if (code == 0) {
            return true;
        } else if (code == 47) {
            success =  false;
        }

        return success;
    }
}
