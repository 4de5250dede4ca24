/*
 * Checked exception that tags each failure with a group (EM_NA, EM_MW, EM_KeySet), a numeric error
 * code from the EM_ERR_ table and a message. Constructors set both tags first. Then, unless the
 * code is key-not-found, they pass the JSON form from toString and the stack trace to L.e. The
 * wrapping constructor carries the tags of a wrapped SystemKeysException across unchanged. Callers
 * read the tags back through getCode and getGroup.
 */
package com.ixderex.corekmsutils;

import android.util.Log;

import org.json.JSONObject;

public class SystemKeysException extends Exception {

    public static final int EM_NA = 0;
    public static final int EM_MW = 1;
    public static final int EM_KeySet = 2;

    public static final int EM_ERR_OK                    = 0;
    public static final int EM_ERR_RETHROW               = -1;
    public static final int EM_ERR_IncompatibleSDK       = 1;
    public static final int EM_ERR_KeyNotFound           = 2;
    public static final int EM_ERR_BioAuthFailure        = 3;
    public static final int EM_ERR_BioUnavailable        = 4;
    public static final int EM_ERR_EnclaveUnavailable    = 5;
    public static final int EM_ERR_InvalidParameter      = 6;
    public static final int EM_ERR_InternalError         = 7;
    public static final int EM_ERR_InvalidSessionHandle  = 8;
    public static final int EM_ERR_NotSupported          = 9;
    public static final int EM_ERR_DeviceUnprotected     = 10;
    public static final int EM_ERR_MissingPermissions    = 11;

    /**
     * Both default to 0, which reads as EM_NA and EM_ERR_OK; only the private no-argument
     * constructor leaves them at that value.
     */
    int code = 0;
    int group = 0;

    private SystemKeysException() { }

    public SystemKeysException(int group, int code, String message) {
        super(message);
        this.group = group;
        this.code = code;
        // The fields are assigned above because toString reads them here. EM_ERR_KeyNotFound is
        // the one code that produces no L.e call.
        if (this.code != EM_ERR_KeyNotFound) {
            L.e("SystemKeysException",toString() + "\n"
                    + Log.getStackTraceString(this));
        }
    }

    /**
     * The group defaults to EM_MW, so (EM_ERR_InvalidParameter, "bad") gives group 1 and code 6.
     */
    public SystemKeysException(int code, String message) { this(EM_MW,code,message); }

    public SystemKeysException(Exception ex) {
        super(ex);
        // A wrapped SystemKeysException keeps its group and code and is not passed to L.e again.
        // Any other exception becomes group EM_KeySet (2) with code EM_ERR_RETHROW (-1).
        if (!( ex instanceof  SystemKeysException )) {
            // generic exception, mark it as rethrow and try to propagate it.
            this.group = EM_KeySet;
            this.code = EM_ERR_RETHROW;
            L.e("SystemKeysException",ex.toString() + "\n" + Log.getStackTraceString(ex));
        }
        else {
            this.group = ((SystemKeysException) ex).group;
            this.code = ((SystemKeysException) ex).code;
        }
    }

    @Override
    public String toString() {
        // Returns the class name, a colon and a JSON object with group, code and reason, e.g.
        // com.ixderex.corekmsutils.SystemKeysException:{"group":1,"code":6,"reason":"bad"}. If
        // building the JSON throws, the plain Throwable form is returned instead.
        try {
            final String name = this.getClass().getName();
            final String message = this.getLocalizedMessage();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("group", this.group);
            jsonObject.put("code", this.code);
            jsonObject.put("reason", message);
            return name + ":" + jsonObject.toString();
        } catch (Exception ex) {
            return super.toString();
        }
    }

    public int getCode() { return this.code; }
    public int getGroup() { return this.group; }



}
