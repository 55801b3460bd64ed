package com.quadara.yogrt.android.utils.inapp;

/**
 * Exception thrown when something went wrong with in-app billing.
 * The Result is passed to the constructor.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * The exception message comes from the result, so a null result throws NullPointerException
     * here instead of building the exception.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the Result of the operation. */
    public IabResult getResult() { return mResult; }
}
