/*
 * Maps the integer errorcode carried in server JSON replies to localized messages, and adds two
 * environment checks. eval reads the errorcode field from a reply, and checkSuccess compares that
 * value with success. getErrorMessage turns any code into a string resource, and codes without a
 * case get errorcode_not_found. isOnline and isGooglePlayServicesAvailable do not use the code
 * table.
 */
package de.tordevo.dropyalib.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.tordevo.dropyalib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCode {
    
    public static final int success = 0;
    public static final int default_error = -123;
    
    /**
     * Produced locally by eval, not by the server. getErrorMessage has no case for it, so it shows
     * errorcode_not_found.
     */
    public static final int json_parser_error = -1;
    public final static int general_error = 1; // General error
    public final static int command_unknown = 2; // Command unknown
    public final static int notfound_in_db = 3;
    public final static int database_type_unknown = 4; // Query is no
							// Select|Insert|Update|Delete
    public static final int database_command_failed = 5; // error during
						// creating sql command
    public final static int database_empty_result = 6; // Query was successfully
						// and returned empty
    public final static int file_upload_failed = 7; // Upload of file failed
    public final static int file_upload_nofile = 8; // no file found
    public final static int file_upload_format_not_supported = 9; // file
								// extension
								// not
								// supported
    public final static int parameter_missing = 10;
    public final static int attachment_delete_notfound = 11; // delete
							    // Attachment:
							    // no
							    // attachment
							    // found.
    public final static int logfile_failed = 12;
    public final static int facebook_api_error = 13;
    public final static int friends_already_requested = 14;
    public final static int friends_no_friendship = 15;
    public final static int user_identification_not_unique = 16;
    public final static int param_out_of_range = 17;
    public final static int google_api_error = 18;
    public final static int json_decode_failed = 19;
    public final static int post_parameter_missing = 20;
    public static final int image_resize_no_image = 21;
    /**
     * No constant uses 22, so a reply carrying 22 reaches the default message.
     */
    public static final int image_resize_wrong_imagetype = 23;
    
    public static final int api_key_invalid = 97;
    public static final int not_permitted = 98;
    public static final int access_denied = 99;

    public static int eval(String json_string) {
	JSONObject json = null;
	// Starting at json_parser_error means that a failure in either the constructor or getInt
	// leaves -1 as the result.
	int errorcode = json_parser_error;
	try {
	    json = new JSONObject(json_string);
	    // A missing errorcode key or a non-numeric value throws JSONException. A numeric string
	    // such as "5" is coerced to an int.
	    errorcode = json.getInt("errorcode");
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return errorcode;
    }

    public static boolean checkSuccess(String json_string) {
	// Any non-zero result, including -1 for an unparsable reply, counts as failure.
	return eval(json_string) == success ? true : false;
    }

    public static String getErrorMessage(Context context, int errorcode) {
	
	String message;
	// Case labels work because every constant is a compile-time static final. Adding a code means
	// adding both a constant and a case, or it falls to default.
	switch (errorcode) {
	
	case default_error :
	    message = context.getString(R.string.error_occured);
	    break;
	case access_denied :
	    message = context.getString(R.string.access_denied);
	    break;
	case not_permitted :
	    message = context.getString(R.string.not_permitted);
	    break;
	case post_parameter_missing :
	    message = context.getString(R.string.post_parameter_missing);
	    break;
	case json_decode_failed :
	    message = context.getString(R.string.json_decode_failed);
	    break;
	case google_api_error :
	    message = context.getString(R.string.google_api_error);
	    break;
	case param_out_of_range :
	    message = context.getString(R.string.param_out_of_range);
	    break;
	case user_identification_not_unique :
	    message = context.getString(R.string.user_identification_not_unique);
	    break;
	case friends_no_friendship :
	    message = context.getString(R.string.friends_no_friendship);
	    break;
	case friends_already_requested :
	    message = context.getString(R.string.friends_already_requested);
	    break;
	case facebook_api_error :
	    message = context.getString(R.string.facebook_api_error);
	    break;
	case logfile_failed :
	    message = context.getString(R.string.logfile_failed);
	    break;
	case parameter_missing :
	    message = context.getString(R.string.parameter_missing);
	    break;
	case file_upload_format_not_supported :
	    message = context.getString(R.string.file_upload_format_not_supported);
	    break;
	case file_upload_nofile :
	    message = context.getString(R.string.file_upload_nofile);
	    break;
	case file_upload_failed :
	    message = context.getString(R.string.file_upload_failed);
	    break;
	case database_empty_result :
	    message = context.getString(R.string.database_empty_result);
	    break;
	case database_command_failed :
	    message = context.getString(R.string.database_command_failed);
	    break;
	case database_type_unknown :
	    message = context.getString(R.string.database_type_unknown);
	    break;
	case notfound_in_db :
	    message = context.getString(R.string.notfound_in_db);
	    break;
	case command_unknown :
	    message = context.getString(R.string.command_unknown);
	    break;
	case general_error :
	    message = context.getString(R.string.general_error);
	    break;
	case attachment_delete_notfound :
	    message = context.getString(R.string.attachment_delete_notfound);
	    break;
	case image_resize_no_image :
	    message = context.getString(R.string.image_resize_no_image);
	    break;
	case image_resize_wrong_imagetype :
	    message = context.getString(R.string.image_resize_wrong_imagetype);
	    break;
	case success :
	    message = context.getString(R.string.success);
	    break;
	// This catches -1, 22 and any code the server sends that isn't listed above.
	default: 
	    message = context.getString(R.string.errorcode_not_found);
	}
	return message;
    }
    
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when no network is active, which counts as offline.
        // A connection still being set up counts as online, so a request can still fail right
        // after this returns true.
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isConnectedOrConnecting() : false;
    }
    
    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Any other result, such as services missing, outdated or disabled, gives false, and the
        // specific code is discarded.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

}
