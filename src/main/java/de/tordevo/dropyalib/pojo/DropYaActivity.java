/*
 * Holds one activity entry; setTimeStamp turns a "yyyy-MM-dd HH:mm:ss" string into epoch
 * milliseconds.
 */
package de.tordevo.dropyalib.pojo;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DropYaActivity {
	public int item;
	public String action;
	public String object;
	public String date;
	public long timeStamp;
	
	public void setTimeStamp(String date_string){
        SimpleDateFormat mdyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// On a parse failure the trace is printed and timeStamp keeps its old value.
		try {
			this.timeStamp = mdyFormat.parse(date_string).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
