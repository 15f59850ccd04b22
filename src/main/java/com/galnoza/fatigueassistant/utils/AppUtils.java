/*
 * Gathers device, network, download, file, date, string-escaping and unit-conversion helpers
 * behind one lazily created shared instance. setContext supplies the context that the network and
 * version helpers use, and it also passes that context to the AppPrefs singleton, so calling it
 * once sets up both. Downloads are handed to the system DownloadManager, and their status is read
 * back by the id that enqueue returns. Date helpers format with the default locale and zone. The
 * escape and unescape pair turns CR and LF into "%0D" and "%0A" and back.
 */
package com.galnoza.fatigueassistant.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
	
	public static String MEASUREMENT_SYSTEM_IMPERIAL = "imperial";
	public static String MEASUREMENT_SYSTEM_METRIC = "metric";
	
	private static AppUtils sAppUtils = null;
	
	private Context _appContext = null;
	private AppPrefs _appPrefs = null;
	
	/**
	 * Held together with _intentFilters; setContext unregisters it from the old context when the
	 * context changes.
	 */
	private BroadcastReceiver _broadcastReceiver = null;
	private IntentFilter _intentFilters = null;
		
	/**
	 * Returned as is by getDeviceBatteryChargePercentage; starts at 0.
	 */
	private int _batteryChargePct = 0;
		
	private AppUtils() {}
		
	public static AppUtils getInstance() {
		if (null == sAppUtils) {
			sAppUtils = new AppUtils();
		}
		return sAppUtils;
	}
	
	/**
	 * When a different context arrives, the receiver is unregistered from the old context before
	 * the field is overwritten, because it has to be removed from the context it was registered
	 * with. Passing the same context again keeps the receiver.
	 */
	public void setContext(Context context) {
		if (_appContext != null) {
			if (_appContext != context) {
				
		    	if (_intentFilters != null) {
		    		if (_broadcastReceiver != null) {
		    			_appContext.unregisterReceiver(_broadcastReceiver);
		    		}
		    	}
		    	_broadcastReceiver = null;
		    	_intentFilters = null;
			}
		}
		_appContext = context;
		_appPrefs = AppPrefs.getInstance();
		_appPrefs.setContext(_appContext);
	}
	
	public Context appContext() {
		return _appContext;
	}
	
	/**
	 * Returns the versionName from the package manager, or null if the lookup throws.
	 */
	public String getAppVersion() {
		String versionCode = null;
		try {
			PackageInfo packageInfo = _appContext.getPackageManager().getPackageInfo(_appContext.getPackageName(), 0);
			versionCode = packageInfo.versionName;
		} catch (Exception e) {
			// the versionCode is already null
			Log.e("Ixvotec", "GetAppVersion error" + e.toString());
		}
		return versionCode;
	}
	
	public String getAppSKU() {
		return "FatigueAssistant_v1_0";
	}
	
	/**
	 * Avoids repeating the manufacturer. For example, manufacturer "ABC" with model "abc-9" gives
	 * "abc-9", because the comparison ignores case, while model "Z5" gives "ABC Z5".
	 */
	public String getDeviceModel() {
		String manufacturerName = android.os.Build.MANUFACTURER;
		String modelName = android.os.Build.MODEL;
		if (modelName.toUpperCase().startsWith(manufacturerName.toUpperCase()))
			return modelName;
		else
			return manufacturerName + " " + modelName;
	}
	
	public String getDeviceSerialNumber() {
		return android.os.Build.SERIAL;
	}
	
	public int getDeviceBatteryChargePercentage() {
		return _batteryChargePct;
	}
	
	/**
	 * True only when there is an active network that reports itself connected; a missing context
	 * or ConnectivityManager gives false.
	 */
	public boolean isNetworkConnected() {
		if (_appContext == null) {
			return false;
		}

		boolean connectedToNetwork = false;
		ConnectivityManager cm = (ConnectivityManager)_appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if ((activeNetwork != null) && (activeNetwork.isConnected())) {
			connectedToNetwork = true;
		} 
		return connectedToNetwork;
	}
	
	/**
	 * Weaker than isNetworkConnected: true when the system knows any network at all, whether or
	 * not it is connected.
	 */
	public boolean isNetworkSetup() {
		if (_appContext == null) {
			return false;
		}

 		boolean networksSetup = false;
 		ConnectivityManager cm = (ConnectivityManager)_appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
 		if (cm == null) {
			return false;
		}
 		Network[] networks = cm.getAllNetworks();
 		if ((networks != null) && (networks.length > 0)) {
 			networksSetup = true;
 		} 
 		return networksSetup;
	}
	
	public boolean isValidEmailAddress(String testString) {
		return Patterns.EMAIL_ADDRESS.matcher(testString).matches();
	}
	
	public long queueDownloadWebResource(Context context, String urlString, File destinationPath) {
		return queueDownloadWebResource(context, urlString, destinationPath, false);
	} 
		
	/**
	 * Spaces in the URL become "%20" before parsing, so "a b.txt" is requested as "a%20b.txt".
	 * When addInDownloadList is true, the download shows in the Downloads UI with a visible
	 * notification; otherwise both are hidden. Returns the DownloadManager id, or 0 if enqueue
	 * throws.
	 */
	public long queueDownloadWebResource(Context context, String urlString, File destinationPath, boolean addInDownloadList) {
		long ref = 0;

	    String downloadUrl = urlString.replaceAll(" ", "%20");
	    Uri uri = Uri.parse(downloadUrl);
	    DownloadManager.Request req = new DownloadManager.Request(uri);
	    req.setDescription("Download Request: " + urlString);
	    req.setTitle("Ixvotec");
	    req.setAllowedOverRoaming(true);
	    req.allowScanningByMediaScanner();
	    if (addInDownloadList) { 
		    req.setVisibleInDownloadsUi(true);
		    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
	    } else {
	    	req.setVisibleInDownloadsUi(false);
	    	req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
	    }
	    // An existing file at the destination is deleted first, so the download writes to a fresh
	    // path.
	    if (destinationPath != null) {
		    if (destinationPath.exists()) {
		    	destinationPath.delete();	
		    }
		    Uri destinationUri = Uri.fromFile(destinationPath);
		    req.setDestinationUri(destinationUri);
	    }
	    try {
			DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			ref = dm.enqueue(req);
			
		} catch (Exception e) {
			// ref stays 0
			Log.e("Ixvotec", "Download enqueue error" + e.toString());
		}
	    
	    return ref;
	}
	
	/**
	 * Looks up the download by id, logs its status label and URI, and logs the reason only for
	 * failed or paused downloads. Returns 0 when no row matches the id, and the cursor is closed
	 * in both cases.
	 */
	public int logDownloadStatus(DownloadManager dm, long ref) {
	    int status = 0;
	    DownloadManager.Query query = new DownloadManager.Query();
	    query.setFilterById(ref);
	    Cursor q = dm.query(query);
	    if (q.moveToFirst()) {
	        status = q.getInt(q.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
	        String uriString = q.getString(q.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
	        String reason = q.getString(q.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
	            
	        String statusString = "?";
	        if (status == DownloadManager.STATUS_PENDING) { 
	        	statusString = "DownloadManager.STATUS_PENDING"; 
	        } else {
	        	if (status == DownloadManager.STATUS_RUNNING) { 
	        		statusString = "DownloadManager.STATUS_RUNNING"; 
	        	} else {
	        		if (status == DownloadManager.STATUS_PAUSED) { 
	        			statusString = "DownloadManager.STATUS_PAUSED"; 
	        		} else {
	        			if (status == DownloadManager.STATUS_SUCCESSFUL) { 
	        				statusString = "DownloadManager.STATUS_SUCCESSFUL"; 
	        			} else {
	        				if (status == DownloadManager.STATUS_FAILED) { 
	        					statusString = "DownloadManager.STATUS_FAILED"; 
	        				} else { 
	        					statusString = "DownloadManager.STATUS_UNKNOWN"; 
	        				}
	        			}
	        		}
	        	}
	        }
	        Log.d("Ixvotec", "Download ref=" + Long.toString(ref) + " status=" + statusString + " uri=" + uriString);
	        if ((status == DownloadManager.STATUS_FAILED) || (status == DownloadManager.STATUS_PAUSED)) {
        		Log.d("Ixvotec", "Download ref=" + Long.toString(ref) + " reason=" + reason);
	        }
	    }
	    q.close();
	    return status;
	}
	
	/**
	 * Joins the parent's absolute path and extraPath with exactly one separator: "/data/x" and
	 * "a.txt" give "/data/x/a.txt", and a parent path that already ends in a separator gets no
	 * second one.
	 */
	public File FileWithAppendedPath(File parentDirectory, String extraPath) {
		StringBuilder sb = new StringBuilder(parentDirectory.getAbsolutePath());
		AppendFileSystemSlashIfNeeded (sb);
		return new File(sb.toString() + extraPath);
	}
	
	/**
	 * Leaves an empty builder unchanged, and otherwise appends File.separator only when the last
	 * character is not already one.
	 */
	public void AppendFileSystemSlashIfNeeded(StringBuilder sb) {
        int sbLength = sb.length();
        if (sbLength == 0) {
        	return;
        }
        sbLength -= 1;	//	the index
        if (sb.substring(sbLength).contentEquals(File.separator)) {
        	return;
        }
        sb.append(File.separator);
	}
	
	/**
	 * Reads line by line with the platform default charset and ends each line with "\n", so CR LF
	 * endings become "\n" and the last line always gets a trailing newline.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString();
	}

	public static String getStringFromFile (String filePath) throws Exception {
	    File fl = new File(filePath);
	    return getStringFromFile(fl);
	}

	public static String getStringFromFile (File fl) throws Exception {
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();        
	    return ret;
	}
	
	/**
	 * Returns the text after the last dot: "photo.JPG" gives "JPG", and a name with no dot is
	 * returned whole. Because split drops trailing empty parts, "name." gives "name".
	 */
	public static String fileExtension(String fileName) {
		String[] fileNameElements = fileName.split("\\.");
		return fileNameElements[fileNameElements.length-1];
	}
	
	/**
	 * The extension is lowercased before the lookup, so "PHOTO.JPG" maps to "image/jpeg".
	 * Extensions not in the table give "application/binary".
	 */
	public static String mimeTypeForFile(String fileName) {
		String fileExtension = fileExtension(fileName);
		if (fileExtension != null) fileExtension = fileExtension.toLowerCase(); 
		
		Map<String,String> mimeTypes = new HashMap<String, String>();

		mimeTypes.put("txt", "text/plain");		//	MIME Type to use with all text files defaults to text/plain.
		mimeTypes.put("png", "image/png");		//	MIME Type to use with all images rendered as PNG.
		mimeTypes.put("tif", "image/tiff");		//	MIME Type to use with all images rendered as TIFF.
		mimeTypes.put("tiff","image/tiff");
		
		mimeTypes.put("jpg", "image/jpeg");
		mimeTypes.put("jpeg", "image/jpeg");
		
		mimeTypes.put("mp3", "audio/mpeg");
		mimeTypes.put("mpg", "video/mpeg");
		mimeTypes.put("mpeg", "video/mpeg");
		mimeTypes.put("pdf", "application/pdf");
		mimeTypes.put("rtf", "application/rtf");
		mimeTypes.put("wav", "audio/wav");
		mimeTypes.put("zip", "application/zip");
			
		if (mimeTypes.containsKey(fileExtension)) {
			return mimeTypes.get(fileExtension);
		}
		
		return "application/binary";
	}
	
	public String dateOnlyStampFormat8601(Date inDate) {
		return new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault()).format(inDate);
	}
	
	public String dateTimeStampFormat8601(Date inDate) {
		return new SimpleDateFormat ("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault()).format(inDate);
	}
	
	/*
	 * Z gives the zone offset as e.g. -0500 (as opposed to -05:00).
	 */
	
	public String dateTimeStampFormat8601() {
		return dateTimeStampFormat8601(Calendar.getInstance().getTime());
	}

	/**
	 * The pattern has no zone field, and parse(String) ignores trailing text, so a stamp from
	 * dateTimeStampFormat8601 parses with its offset dropped and is read in the default zone.
	 * Returns null when parsing fails.
	 */
	public Date string8601ToDate(String inString) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(inString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Same fields as the 8601 stamp, but with colons in the date part and no zone.
	 */
	public String dateTimeStampFormatExif(Date inDate) {
		return new SimpleDateFormat ("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).format(inDate);
	}
	
	public String dateTimeStampFormatExif() {
		return dateTimeStampFormatExif(Calendar.getInstance().getTime());
	}
	
	/**
	 * Gives local midnight today. The millisecond field is cleared separately because the
	 * six-argument set does not reset it.
	 */
	public Date todayDateOnly() {
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		calendar.set(currentYear, currentMonth, currentDay, 0, 0, 0);		//	0:00 a.m.  / 00:00:00
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * Keeps the current time of day and moves it back one calendar day, so the result is not
	 * midnight.
	 */
	public Date yesterdayDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime();
	}
	
	//	true if the current time of day is past the given time, passed as fractional hours
	
	public boolean isItAfterTime(double inHourDoubleVal) {
		// Splits fractional hours into whole hours, minutes and seconds. For example, 8.5 gives
		// 8:30:00 and 13.75 gives 13:45:00. The current time is then compared field by field, so a
		// time exactly equal to the target is not counted as after it.
		int hours = (int)inHourDoubleVal;
		double remainder = inHourDoubleVal - hours;
		double minsAsHours = remainder * 60;
		int minutes = (int)minsAsHours;
		remainder = minsAsHours - minutes;
		double secsAsMins = remainder * 60;
		int seconds = (int)secsAsMins;
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		int nowHours = date.getHours();
		if (nowHours > hours) return true;
		int nowMinutes = date.getMinutes();
		if ((nowHours == hours) && (nowMinutes > minutes)) return true;
		int nowSeconds = date.getSeconds();
		if ((nowHours == hours) && (nowMinutes == minutes) && (nowSeconds > seconds)) return true;
		
		return false;
	}
	
	/**
	 * True for any instant before today's local midnight, so an earlier time today gives false.
	 */
	public boolean isBeforeToday(Date inDate) {
		return inDate.before(todayDateOnly());
	}
	
	/**
	 * Copies the text one character at a time, replacing CR with "%0D" and LF with "%0A". For
	 * example, "a\r\nb" becomes "a%0D%0Ab". The loop stops on -1, which a read error also forces.
	 */
	public String EscapedString(String sourceString) {
		final int CR = '\r';
		final int LF = '\n';

		StringReader sr = new StringReader(sourceString);
        
        String escapifiedString = "";
        int bufferInt = 0;
        while (bufferInt != -1) {
            try {
                bufferInt = sr.read();
            } catch (IOException e) {
                bufferInt = -1;
            }
            if (bufferInt == CR) {
            	escapifiedString = escapifiedString + "%0D";		// WITHOUT linefeed
            } else if (bufferInt == LF) {
                escapifiedString = escapifiedString + "%0A";		// WITHOUT linefeed
            } else if (bufferInt != -1) {
            	escapifiedString = escapifiedString + (char) bufferInt;
            }
        }
        sr.close();
        return escapifiedString;
	}
	
	/**
	 * Reverses EscapedString only in part: "a%0D%0Ab" becomes "a", the line separator, "b",
	 * because CR codes are dropped and LF codes become the line separator.
	 */
	public String UnescapedString(String sourceString) {
		String unescapifiedString = sourceString.replace("%0D", "");				//	%0D is a carriage return, dropped
		unescapifiedString = unescapifiedString.replace("%0A", System.getProperty("line.separator"));	//	%0A is a line feed, output as the line separator
		return unescapifiedString;
	}
	
	/**
	 * Replacements run in sequence, so later steps see the output of earlier ones. "%2526" becomes
	 * "%26" and then "&", but "%2520" becomes "%20" and stays that way, because the "%20" step has
	 * already run.
	 */
	public String UnencodedString(String sourceString) {
		String unencodedString = sourceString.replace("%253A", ":");			//	colon
		unencodedString = unencodedString.replace("%252F", "/");
		unencodedString = unencodedString.replace("%0D", "");					//	carriage return - NOT output
		unencodedString = unencodedString.replace("%0A", System.getProperty("line.separator"));	//	%0A is a line feed, output as the line separator
		unencodedString = unencodedString.replace("%20", " ");
		unencodedString = unencodedString.replace("%25", "%");
		unencodedString = unencodedString.replace("%26", "&");
		unencodedString = unencodedString.replace("%2B", "+");
		unencodedString = unencodedString.replace("%2F", "/");
		unencodedString = unencodedString.replace("%3A", ":");
		unencodedString = unencodedString.replace("%3D", "=");
		unencodedString = unencodedString.replace("%3F", "?");
		return unencodedString;
	}
	
	/**
	 * Counts children only when the runtime class is exactly one of the three listed classes; any
	 * subclass or other view gives 0.
	 */
	public int getViewChildCount(View viewArg) {
		int childCount = 0;
		if (viewArg.getClass() == ViewGroup.class) {
			ViewGroup viewGroup = (ViewGroup) viewArg;
			childCount = viewGroup.getChildCount();
		}
		if (viewArg.getClass() == LinearLayout.class) {
			LinearLayout mainLayout = (LinearLayout) viewArg;
			childCount = mainLayout.getChildCount();
		}
		if (viewArg.getClass() == RelativeLayout.class) {
			RelativeLayout mainLayout = (RelativeLayout) viewArg;
			childCount = mainLayout.getChildCount();
		}
		return childCount;
	}
	
	/**
	 * Returns true for any context without checking anything.
	 */
	public static boolean isDownloadManagerAvailable(Context context) {
	    return true;
	}
	
	/**
	 * Divides by inches per centimeter, so 10 inches gives about 25.4 cm.
	 */
	public double centimetersFromInches(double inchesValue) {
		return inchesValue/0.3937007874;
	}
	
	public double inchesFromCentimeters(double centimetersValue) {
		return centimetersValue*0.3937007874;
	}
	
	/**
	 * Divides by pounds per kilogram, so 220.462262 lb gives 100 kg.
	 */
	public double kilogramsFromPounds(double poundsValue) {
		return poundsValue/2.20462262;
	}
	
	public double poundsFromKilograms(double kilogramsValue) {
		return kilogramsValue*2.20462262;
	}
}
