/*
 * Maps numeric result codes, from the server and from the SDK itself, to short display messages,
 * and provides lookups that turn a raw integer back into its message. Both lookups scan values()
 * in declaration order and stop at the first constant whose code matches. No two constants here
 * share a code, so the order does not change the result. EVENT_ORDER_NOT_EXIST and
 * EVENT_ORDER_INVALID do share the same message text.
 */
package com.quadara.yogrt.android.request;

import android.content.Context;

import com.quadara.yogrt.android.utils.Tools;

public enum YogrtEventCode {
    ////common code
    EVENT_SUCCESS(0, "EVENT_SUCCESS"),
    INTERNAL_SERVER_ERROR(1000, "INTERNAL SERVER ERROR"),
    INVALID_PARAMETER(1001, "INVALID PARAMETER"),
    INVALID_CODE(1114, "VERIFYING CODE IS WRONG"),

    ///Account code
    ACCOUNT_NOT_FOUND(1101, "ACCOUNT NOT FOUND"),
    ACCOUNT_ALREADY_EXIST(1102, "ACCOUNT ALREADY EXIST"),
    ACCOUNT_PASSWORD_INVALID(1103, "ACCOUNT PASSWORD INVALID"),
    ACCOUNT_AUTHORIZE_FAILED(1104, "ACCOUNT AUTHORIZE FAILED"),
    ACCOUNT_REGISTER_WAITING(1105, "ACCOUNT REGISTER WAITING"),

    ACCOUNT_REGISTER_INVALID_PB(1106, "ACCOUNT REGISTER INVALID RESULT"),
    ACCOUNT_BIND_GOT_YOGRT(1107, "ACCOUNT ALREADY BIND YOGRT"),
    ACCOUNT_BIND_GOT_FACEBOOK(1108, "ACCOUNT ALREADY BIND FACEBOOK"),

    ACCOUNT_BIND_YOGRT_EXIST(1109, "YOGRT ALREADY BIND"),
    ACCOUNT_BIND_FACEBOOK_EXIST(1110, "FACEBOOK ALREADY BIND"),

    INSUFFICIENT_YCOINS(1112,"INSUFFICIENT ACCOUNT BALANCE"),

    APP_UNAUTHORIZED(1201, "APP UNAUTHORIZED"),
    APP_CONFIG_ERROR(1202, "APP_CONFIG_ERROR"),

    ////////////////SDK
    DATA_FORMAT_ERROR(100, "DATA_FORMAT_ERROR"),
    PRODUCT_NOT_EXIT(10, "PRODUCT_NOT_EXIT"),
    GOOGLE_ORDER_ERROR(30, "APP GOOGLE_ORDER_ERROR"),
    ERROR_GET_CONFIG_ERROR(100067, "APP GET CONFIG ERROR"),
    ERROR_FACEBOOK_USER_CANCEL(100068, "FACEBOOK USER CANCEL"),
    ERROR_FACEBOOK_ERROR(100069, "FACEBOOK LOGIN ERROR"),
    ERROR_FACEBOOK_PERMISSION_INVALID(100070, "APP FACEBOOK_PERMISSION_INVALID"),

    ERROR_GOOGLEPAY_FAIL(100071, "APP GOOGLE PAY FAIL"),
    ERROR_GOOGLEPAY_INIT_FAIL(100072, "APP GOOGLE PAY INIT FAIL"),
    ERROR_PRODUCT_INFO_ERROR(100073, "APP PRODUCT INFO ERROR"),
    REQUEST_SMSPERMISSION_FAIL(100074, "APP SMS PERMISSION FAIL"),

    EVENT_CREATE_ORDER_FAIL(100075, "APP CREATE ORDER FAIL"),
    EVENT_ORDER_CREATE_SUCCESS(100076, "PAY ORDER CREATE SUCCESS"),
    EVENT_ORDER_PAY_SUCCESS(100077, "PAY ORDERPAY SUCCESS"),
    EVENT_ORDER_CONSUMPTION_SUCCESS(100078, "PAY ORDER CONSUMPTION SUCCESS"),

    EVENT_ORDER_CANCEL(100079, "PAY ORDER CANCEL"),
    EVENT_ORDER_NOT_EXIST(100081, "PAY ORDER INVALID"),
    EVENT_ORDER_INVALID(100082, "PAY ORDER INVALID"),

    EVENT_BLUEPAY_LOGIN_FAIL(100083, "PAY BLUEPAY LOGIN FAIL"),
    EVENT_PAY_CANCEL(100084, "PAY ACTION CANCEL");

    /**
     * The numeric value compared against codes returned by the server or raised inside the SDK.
     */
    int code;


    String msg;

    YogrtEventCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    /**
     * Shows the message for errorCode as a toast and returns true when the code is known. An
     * unknown code shows nothing and returns false, so callers can fall back to their own
     * handling. For example, 1103 matches ACCOUNT_PASSWORD_INVALID and toasts "ACCOUNT PASSWORD
     * INVALID".
     */
    public static boolean generalErrorCodeAndToast(Context context, int errorCode) {

        for (YogrtEventCode eventCode : YogrtEventCode.values()) {
            if (eventCode.getCode() == errorCode) {
                Tools.showToast(context,eventCode.getMessage());
                return true;
            }
        }
        return false;
    }
    /**
     * Same linear search, but with no UI. It returns null for an unknown code, so callers must
     * check for null before displaying the text.
     */
    public static String getErrorString(int errorCode) {
        for (YogrtEventCode eventCode : YogrtEventCode.values()) {
            if (eventCode.getCode() == errorCode) {
                return eventCode.getMessage();
            }
        }
        return null;
    }


}
