/*
 * Applies two Helvetica typefaces from the app's assets to every text-bearing view in a hierarchy.
 * The constructor loads both fonts once, so one instance can be reused across many calls.
 * changeFonts walks the tree recursively and gives the bold face to views whose current typeface
 * is bold.
 */
package de.tordevo.dropyalib.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FontChanger {
    
    private Context context;
    
    private Typeface tf;
    Typeface tf_bold;
    
    public FontChanger(Context context) {
	this.context = context;
	
	getCustomFonts();
    }
    
    private void getCustomFonts() {
	tf = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica.ttf");
        tf_bold = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_bold.ttf");
    }

    public boolean changeFonts(View v) {
	boolean changed = false;
	if (v instanceof ViewGroup) {
	    for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
		this.changeFonts(((ViewGroup) v).getChildAt(i));
	    }
	    // A ViewGroup always reports true, even with no text children, because the results for its
	    // children are ignored.
	    return true;
	}
	if (v instanceof TextView) {
	    TextView tv = ((TextView) v);
	    // getStyle() must equal BOLD exactly, so BOLD_ITALIC text gets the normal face.
	    if (tv.getTypeface() != null && tv.getTypeface().getStyle() == Typeface.BOLD) {
		tv.setTypeface(tf_bold, Typeface.BOLD);
	    } else {
		tv.setTypeface(tf, Typeface.NORMAL);
	    }
	    changed = true;
	} else if (v instanceof EditText) {
	    EditText et = ((EditText) v);
	    if (et.getTypeface() != null && et.getTypeface().getStyle() == Typeface.BOLD) {
		et.setTypeface(tf_bold, Typeface.BOLD);
	    } else {
		et.setTypeface(tf, Typeface.NORMAL);
	    }
	    changed = true;
	} else if (v instanceof Button) {
	    Button bt = ((Button) v);
	    if (bt.getTypeface() != null && bt.getTypeface().getStyle() == Typeface.BOLD) {
		bt.setTypeface(tf_bold, Typeface.BOLD);
	    } else {
		bt.setTypeface(tf, Typeface.NORMAL);
	    }
	    changed = true;
	}
	return changed;
    }
}
