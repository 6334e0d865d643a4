package com.ralnotor.reader.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.text.Html;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.objects.tabs.UpdateTab;
import com.ralnotor.reader.views.AlertFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data of the JSON config files read from the assets and the update directory.
 */
public class Config {

  /**
   * Parsed config files keyed by file name without ".json". A file in the update directory
   * replaces the asset file of the same name because it is parsed later.
   */
  private HashMap<String, JSONObject> map;
  
  /**
   * Last error code passed to exitApp, 0 until an error is shown. Once it is 10, every later error
   * shows the parse message instead.
   */
  private int error;
  
  private boolean login;
  private boolean register;
  
  private static Context context;

  /*
   * This method initializes Config.java data.
   */
  private Config() {

	map = new HashMap<String, JSONObject>();
	// A lookup made while loading, such as the error dialog's, uses this instance instead of
	// starting a second constructor.
	instance = this;
	
    // A context given through setContext wins; the Manager's context is used only when none was
    // set.
    if (context == null) {
		context = Manager.getInstance().getContext();
	}

    AssetManager am = context.getResources().getAssets();
    try {
      // Lists only the top level of the assets; every name ending in "json" is parsed as a config
      // file.
      String[] assets = am.list("");
      for (int i = 0; i < assets.length; i++) {
        if (assets[i].endsWith("json")) {
          parse(am, assets[i]);
        }
      }
      // The update directory is read only when the Manager has a context. reader.json must already
      // be loaded from the assets to supply the short name.
      if (Manager.getInstance().getContext() != null) {
    	  String updateDirPath = UpdateTab.getUpdatePath() + "RALNOTOR/" + getLocalObject("reader", "shortname") + "/update/";
    	  
    	  File updateDir = new File(updateDirPath);
    	  if (updateDir.exists()) {
    		  
    		  File[] files = updateDir.listFiles(new FilenameFilter() {
    			  
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".json");
				}
    		  });
    		  
    		  if (files != null) {
	    		  for (File file : files) {
	    			  parse(file);
	    		  }
    		  }
    	  }
      }
    }
    catch (Exception ex) {
      // Any read or parse failure stops loading, keeps the files parsed so far in map and shows
      // error 10, which ends the activity.
      RALNOTORLogger.e("CFG", "10", ex);
      exitApp(10, null);
    }
  }

  /*
   * Singlethon part.
   */
  private static synchronized Config getInstance() {
    // getRegistrationData runs only after instance is assigned because it reads through getString,
    // which calls getInstance again.
    if (instance == null) {
      instance = new Config();
      instance.getRegistrationData();
    }
    return instance;
  }
  
  /**
   * Login is false for "Free", and for "Paid" or "Paid Subscription" distributed through "Store".
   * It is true for every other type, including an empty one. Registration is true only for "Free
   * Subscription" and for "Paid Subscription" from "Store".
   */
  private void getRegistrationData() {
	 String type = Config.getString("reader", "type");
	 String distribution = Config.getString("reader", "distribution");
	  
	 if (type.equals("Free")) {
		this.login = false;
	 } else if ((type.equals("Paid") || type.equals("Paid Subscription")) && distribution.equals("Store")) {
		this.login = false;		
	 } else {
		this.login = true;
	 }
		
	 if (type.equals("Free Subscription") || (type.equals("Paid Subscription") && distribution.equals("Store"))) {			
		this.register = true;
	 } else {
		this.register = false;
	 }
  }
  
  /*
   * It retrieves JSON file data and parses it into Config.java.
   */
  private void parse(AssetManager manager, String fileName) throws JSONException, IOException {
    InputStream in = manager.open(fileName);

    String jsonFile = getJSONAsString(in);
    
    JSONObject object = new JSONObject(jsonFile);
    
    // Drops the last five characters, e.g. "reader.json" becomes "reader".
    String name = fileName.substring(0, fileName.length()-5);
    
    map.put(name, object);
  }
  
  private void parse(File file) throws JSONException, IOException {

    String jsonFile = getJSONAsString(new FileInputStream(file));
    
    JSONObject object = new JSONObject(jsonFile);
    
    String fileName = file.getName();
    
    String name = fileName.substring(0, fileName.length()-5);
    
    map.put(name, object);
  }

  /*
   * Gets string value from config.
   */
  public static String getString(String name, String key) {
	  
    // Never returns null: a missing key or a non-string value gives "".
    Object value = getObject(name, key);
    
    if (value != null && value instanceof String) {
      value = (String) value;
    }
    else {
    	value = "";
    }
    return (String) value;
  }

  /*
   * Gets JSONArray from config.
   */
  public static JSONArray getArray(String name, String key) {
	  
	Object value = getObject(name, key);
    
    if (value != null && value instanceof JSONArray) {
      value = (JSONArray) value;
    }
    else {
    	value = null;
    }
    return (JSONArray) value;
  }
  
  /*
   * Gets int value from config.
   */
  public static int getInt(String name, String key) {
    
    // Only a value parsed as Integer counts; 2.5 or a missing key gives -1.
    Object value = getObject(name, key);
    int retVal = -1;

    if (value != null && value instanceof Integer) {
      retVal = ((Integer) value).intValue();
    }
    return retVal;
  }

  /*
   * Gets double value from config.
   */
  public static double getDouble(String name, String key) {
    
    // Only a value parsed as Double counts; a whole number such as 2 is parsed as Integer and
    // gives 0.0.
    Object value = getObject(name, key);
    double retVal = 0.0;

    if (value != null && value instanceof Double) {
      retVal = ((Double) value).doubleValue();
    }
    return retVal;
  }
  
  /*
   * Gets boolean value from config.
   */
  public static boolean getBoolean(String name, String key) {
    
    Object value = getObject(name, key);
    boolean retVal = false;

    if (value != null && value instanceof Boolean) {
      retVal = ((Boolean) value).booleanValue();
    }
    return retVal;
  }

  
  /*
   * A universal getter for config.
   */
  public static Object getObject(String name, String key) {
    // A missing file name or path shows error 12 and returns null instead of throwing.
    return getInstance().getLocalObject(name, key);
  }

  /**
   * The method try to retrive an object identified by the key. The key 
   * may contain multiple nodes separated by period. Each node must 
   * match exact on JSON name. In single node there can be an array access 
   * block. If the name of JSON node have multiple words divided by space
   * the key can contain spaces.
   * 
   * e.g.
   * node_1.subnode-11.leaf_1
   * node_1.subnode-12[3].leaf_11
   * node_1.subnode-12[2].leaf_12
   * node_1.subnode-13.additional array[4]
   * e.t.c
   * 
   * For the key "node_1.subnode-11.leaf_1" the method will return an object 
   * containing a node identified by leaf_1.
   * 
   * @param name corresponds to the top level name in JSON file (key of Config.map object)
   * @param key 
   * 
   * @return Object
   */
  private Object getLocalObject(String name, String key) {
  
	  Object retVal = null;
	  
	  try {
		  // Splits on literal dots. A segment like "items[2]" selects index 2 of the array
		  // "items"; the pattern allows one index per segment.
		  String [] keys = key.split("\\.");
		  
		  JSONObject json = map.get(name);
		  
		  if (json == null) {
			  exitApp(12,key);
		  }
		  
		  Pattern pattern = Pattern.compile("(.*?)\\[(\\d+)\\]");
		  Matcher matcher;
		  
		  for (int i = 0 ; i < keys.length ; i++) {
			  String tmpKey = keys[i];
			  
			  matcher = pattern.matcher(tmpKey);
			  
			  if (matcher.matches()) {
				  tmpKey = matcher.group(1);
				  int id = Integer.parseInt(matcher.group(2));
				  
				  // An indexed last segment returns the element whatever its type; an indexed
				  // inner segment must hold an object.
				  if (i == keys.length-1) {
					  retVal = json.getJSONArray(tmpKey).get(id);
				  } else {
					  json = json.getJSONArray(tmpKey).getJSONObject(id);
				  }
				  
			  } else {
				  
				  if (i == keys.length-1) {
					  retVal = json.get(tmpKey);
					  break;
				  } else {
					  json = json.getJSONObject(tmpKey);
				  }
			  }
		  }
	  } catch (Exception e) {
		  // Missing keys, wrong node types and out-of-range indexes all end here and show error 12
		  // with the key.
		  e.printStackTrace();
		  exitApp(12,key);
	  }
	  
	  return retVal;
  }
  
  
  /**
   * The method try to retrieve an object identified by the key. The key 
   * may contain multiple nodes separated by period. Each node must 
   * match exact on JSON name. In single node there can be an array access 
   * block. If the name of JSON node have multiple words divided by space
   * the key can contain spaces.
   * 
   * e.g.
   * node_1.subnode-11.leaf_1
   * node_1.subnode-12[3].leaf_11
   * node_1.subnode-12[2].leaf_12
   * node_1.subnode-13.additional array[4]
   * e.t.c
   * 
   * For the key "node_1.subnode-11.leaf_1" the method will return an object 
   * containing a node identified by leaf_1.
   * 
   * @param name corresponds to the top level name in JSON file (key of Config.map object)
   * @param key 
   * 
   * @return true if object exists in the file
   */
  private static boolean containsKey(String name, String key) {
	  
	  // Same walk as getLocalObject, but never shows a dialog: any failure gives false. A JSON
	  // null value counts as present, since org.json returns JSONObject.NULL rather than null.
	  boolean result = false;
	  
	  try {
		  Object retVal = null;
		  String [] keys = key.split("\\.");
		  
		  JSONObject json = getInstance().map.get(name);
		  
		  if (json == null) {
			  return false;
		  }
		  
		  Pattern pattern = Pattern.compile("(.*?)\\[(\\d+)\\]");
		  Matcher matcher;
		  
		  for (int i = 0 ; i < keys.length ; i++) {
			  String tmpKey = keys[i];
			  
			  matcher = pattern.matcher(tmpKey);
			  
			  if (matcher.matches()) {
				  tmpKey = matcher.group(1);
				  int id = Integer.parseInt(matcher.group(2));
				  
				  if (i == keys.length-1) {
					  retVal = json.getJSONArray(tmpKey).get(id);
				  } else {
					  json = json.getJSONArray(tmpKey).getJSONObject(id);
				  }
				  
			  } else {
				  
				  if (i == keys.length-1) {
					  retVal = json.get(tmpKey);
					  break;
				  } else {
					  json = json.getJSONObject(tmpKey);
				  }
			  }
		  }
		  
		  if (retVal != null) {
			  result = true;
		  }
	  } catch (Exception e) {
	  }
	  return result;
  }
  
  /*
   * Displays error and cancels app.
   */
  private synchronized void exitApp(int errorCode, String key) {
    
	// The dialog is built on the Manager's activity, which the button finishes.
	final Reader reader = Manager.getInstance().getContext();
	AlertDialog alertDialog = AlertFactory.getFactory(reader).create();
    
	// If the same error occurs - we avoid hanging our application on further errors 
	if (errorCode == 10 || error == 10) {
		error = 10;
		// Fixed English text, since the language file may be among the files that failed to parse.
		alertDialog.setMessage(Html.fromHtml("Exception: 10<br>The product config could not be parsed."));
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				reader.finish();
			}
		});
		
		alertDialog.show();
		return;
	}
    
    CharSequence message;
    String buttonText = "OK";

    // Debug builds show the exception text and, for 12, the failing key; release builds show the
    // release message before the code and no key.
    if (isDebugEnabled()) {
        switch (errorCode) {
          case 11:
          case 12: {
            
        	message = "Exception: " + errorCode;
            
            // Each lookup is guarded by containsKey so that a missing language key cannot re-enter
            // exitApp through getLocalObject.
            if (containsKey(Defines.LANG,"label.ok")) {
            	buttonText = getString(Defines.LANG,"label.ok");
            }
            
            if (containsKey(Defines.LANG,"exception." + errorCode)) {
            	message = Html.fromHtml(message + "<br>"
                    + getString(Defines.LANG,"exception." + errorCode) + ( (errorCode == 12) ? "<br>" + key : "" ));                   
            }
            
            alertDialog.setMessage(message);       
            
            break;
          }
        }
    }
    else {
        switch (errorCode) {
        	
          case 11:
          case 12: {
            
        	message = "Exception: " + errorCode;
            
        	if (containsKey(Defines.LANG,"label.ok")) {
            	buttonText = getString(Defines.LANG,"label.ok");
            }
            
            if (containsKey(Defines.LANG,"exception.release_message")) {
            	message = Html.fromHtml(getString(Defines.LANG,"exception.release_message") + "<br>" + message);
            }
               
            alertDialog.setMessage(message);
            
            break;
          }
        }
      }
    
    alertDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			reader.finish();
		}
	});

    alertDialog.show();

	// Recorded after the dialog is shown; isError reports true for any code above 0.
	error = errorCode;
  }

  /*
   * Returns String from file.
   */
  private String getJSONAsString(InputStream in) {
    
	BufferedReader reader = null;
    try {
      // Uses the platform default charset and ends every line with '\n'. Returns null on a read
      // failure; the stream and the reader are closed in both cases.
      reader = new BufferedReader(new InputStreamReader(in));
      StringBuilder builder = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        builder.append(line).append('\n');
      }
      return builder.toString();
    } catch (IOException e) {
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // ignore
        }
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }


  /*
   * Checks if login is required.
   */
  public static boolean isLogin() {      
    return getInstance().login;
  }
  
  /*
   * Checks if registration is required.
   */
  public static boolean isRegistration() {
      
    return getInstance().register;
  }
  
  /*
   * Sets 'login' field value to @param login
   */
  public static synchronized void setLogin(boolean login) {
	  
    // Overrides the value derived from the config until reset rebuilds the instance.
    getInstance().login = login;
  }
  
  /*
   * Checks if debug is enabled.
   */
  public static boolean isDebugEnabled() {
	  
	// containsKey comes first so that a config without build_target counts as release instead of
	// raising error 12.
	return (containsKey("reader", "build_target")) ? Config.getString("reader", "build_target").equals("Debug") : false;
  }

  /*
   * Checks if error occurs.
   */
  public static boolean isError() {
    return getInstance().error > 0;
  }
  
  /*
   * Reset function.
   */
  public static void reset() {
    // The next access re-reads every config file and recomputes login and register, dropping any
    // setLogin value.
    instance = null;
  }
  
  private static Config instance;
  
  /*
   * Simple access to link defined with default_url from config.
   */
  public static JumpLink getDefaultLink() {
    String url = Config.getString("content", "default_url");
    return HTMLMediator.HTMLController.getLink(url);
  }
  
  /* Sets the context used for reading the assets when the Manager
   * has no context yet.
   */
  public static void setContext(Context context) {
	// Takes effect only if set before the first config access; a later call does not rebuild the
	// instance.
	Config.context = context;  
  }
  
}
