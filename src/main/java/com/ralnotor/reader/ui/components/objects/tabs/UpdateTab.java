/*
 * Builds a settings panel with a description and two radio buttons that choose whether update data
 * lives in the app's internal files directory or on external storage, and keeps that choice as an
 * int in shared preferences. Static helpers read the choice and resolve the base path, and several
 * of them depend on isSDCardAvailable having stored the external path in a static field first.
 * When the user picks the other option, saveOptions moves the RALNOTOR/<shortname>/ folder from
 * the old root to the new one. During the move it reports progress through a ProgressDialog,
 * updated only via posts to the handler. It stores the new choice and resets CGDB only after the
 * move succeeds.
 */
package com.ralnotor.reader.ui.components.objects.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.AlertFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Content of the "Update" tab
 *
 */
public class UpdateTab {
  private final static String TAG = "UpdateTab";

  private RadioGroup buttonGroup;
  private TextView description;
  private Vector<RadioButton> radioButtons;
  private Context context;
  private Handler handler;

  /**
   * Key inside the preferences file named by CDS.UPDATE_OPTION_PREF_NAME; its value is RADIO_LOCAL
   * or RADIO_SDCARD.
   */
  private static final String UPDATE_LOCATION = "update_location";
  /**
   * These values are also the radio button view ids, so the id checked in the RadioGroup is the
   * option value itself.
   */
  private static final int RADIO_LOCAL = 0;
  private static final int RADIO_SDCARD = 1;
  /**
   * Written only by isSDCardAvailable, and only when external storage is mounted read-write; it
   * ends with a slash so "RALNOTOR/" can be appended.
   */
  private static String updatePathSDCard = null;
  private static final String ERROR_NOT_ENOUGH_SPACE = "Unable to move updates. Not enough free space";
  private static final String ERROR_UNKNOWN = "Unable to move updates.";

  public UpdateTab(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  /**
   * Returns true only for MEDIA_MOUNTED; a read-only card counts as unavailable and leaves
   * updatePathSDCard untouched.
   */
  public static boolean isSDCardAvailable() {
    String state = Environment.getExternalStorageState();
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    } else {
      // Something else is wrong. It may be one of many other states, but all we need
      //  to know is we can neither read nor write
      mExternalStorageAvailable = mExternalStorageWriteable = false;
    }

    if(mExternalStorageAvailable && mExternalStorageWriteable) {
      // The trailing slash lets callers append "RALNOTOR/" directly.
      updatePathSDCard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
      return true;
    }
    return false;
  }

  /**
   * Falls back to the internal files directory when SD is chosen but not writable, so the result
   * always ends with a slash.
   */
  public static String getUpdatePath() {
    if(getUpdateLocation()==RADIO_SDCARD && isSDCardAvailable()) {
      return updatePathSDCard;
    }
    return Manager.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/";
  }

  /**
   * Reports only the stored choice; it does not check whether the card is present.
   */
  public static String getRealUpdateName() {
    if(getUpdateLocation()==RADIO_SDCARD)
      return "External memory";
    return "Internal memory";
  }
  
  /**
   * Checks whether the update location is stored in the preferences
   */
  public static boolean isUpdateLocationSettings(){
	  SharedPreferences settings = Manager.getInstance().getApplicationContext().getSharedPreferences(CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);    
	  return settings.contains(UPDATE_LOCATION);	
  }
  
  /**
   * With no stored choice this returns true without touching the disk; otherwise it checks that
   * RALNOTOR/<shortname>/ exists under the chosen root.
   */
  public static boolean isUpdateLocationAccessible() {	
   if (isUpdateLocationSettings()) { 
      String path;
      int option = getUpdateLocation();
      String file_path_file_system = Manager.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/";
      String file_path_sdcard = null;
      if (UpdateTab.isSDCardAvailable())
        file_path_sdcard = UpdateTab.updatePathSDCard;

      if (option == UpdateTab.RADIO_SDCARD) {
        path = file_path_sdcard;
      } else {
        path = file_path_file_system;
      }
      path += "RALNOTOR/" + Config.getString("reader", "shortname") + "/";
      try {
    	  RALNOTORLogger.d("UpdateTab", path);
    	  File connection = new File(path);
    	  return connection.exists();
      } catch (Exception e) {
        RALNOTORLogger.d(TAG, e.toString());
        return false;
      }
   } 
   return true;   
	
  }

  /**
   * initRadioButtons must run before buttonGroup is added, because it creates the group on first
   * use.
   */
  public void getFields(Context context, LinearLayout layout) {
    layout.addView(getDescription(context));
    initRadioButtons(context);
    layout.addView(buttonGroup);
  }

  /**
   * The option is read on the calling thread, and the check is posted so it runs on the handler's
   * thread.
   */
  public void checkUpdateField() {
    if(buttonGroup!=null) {
    	final int updateLocation = getUpdateLocation();
      handler.post(new Runnable() {
        public void run() {
          buttonGroup.check(updateLocation);
        }
      });
    }
  }

  /**
   * Returns -1 when the group was never built; otherwise it returns whatever RadioGroup reports,
   * which is the option value because ids equal options.
   */
  public int getCheckedRadioButton() {
    int ret = -1;
    if(buttonGroup!=null) {
      ret = buttonGroup.getCheckedRadioButtonId();
    }
    return ret;
  }

  /**
   * Nothing happens if the group is not built or the choice did not change. If the move fails, the
   * preference keeps the old value and the error alert's button dismisses the progress dialog
   * instead.
   */
  public void saveOptions(int checked, final ProgressDialog progressDialog) {
    if (buttonGroup != null) {
      int currentOption = getUpdateLocation();
      if (checked != currentOption && moveUpdateDir(currentOption, progressDialog)) {
        setUpdateLocation(checked);
        handler.post(new Runnable() {
          public void run() {
            if(CGDB.getInstance() != null) {
              CGDB.getInstance().reset();
            }
            progressDialog.dismiss();
          }
        });
      }
    }
  }

  /**
   * Direction comes from the current option: RADIO_LOCAL moves internal to SD, anything else moves
   * SD to internal. Returns true when there is nothing to move or the move finished, and false
   * after posting an error alert.
   */
  private boolean moveUpdateDir(int currentOption, final ProgressDialog progressDialog) {
    String file_path_file_system = Manager.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/";
    String file_path_sdcard = null;
    if(UpdateTab.isSDCardAvailable())
      file_path_sdcard = UpdateTab.updatePathSDCard;
    String srcDir;
    String dstDir;
    String rootDstDir;

    if(currentOption==RADIO_LOCAL) {
      rootDstDir = file_path_sdcard;
      srcDir = file_path_file_system + "RALNOTOR/";
      dstDir = file_path_sdcard + "RALNOTOR/";
    } else {
      rootDstDir = file_path_file_system;
      dstDir = file_path_file_system + "RALNOTOR/";
      srcDir = file_path_sdcard + "RALNOTOR/";
    }

    final int maxValue;
    try {
      File srcCon = new File(srcDir);
      if(!srcCon.exists()) {
        return true;
      }
      DirInfo difInfo = new DirInfo();
      directoryInfo(srcDir, difInfo);
      // Size counts bytes only, so a tree holding just zero-length files is also treated as
      // nothing to move.
      if(srcCon.isDirectory() && difInfo.size==0) {
          return true;
      }
        File dstCon = new File(dstDir);
        if(!dstCon.exists()) {
          dstCon.mkdir();
          new File(dstDir);
        }
        StatFs stat = new StatFs(rootDstDir);
        // Both factors are widened before multiplying; for example 4096 bytes × 1,000,000 blocks
        // is 4,096,000,000, which would overflow an int.
        long available = (long)stat.getBlockSize()*(long)stat.getAvailableBlocks();
        // Size and count cover the whole RALNOTOR tree, although only the shortname subfolder is
        // copied below.
        if(difInfo.size > available) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              AlertDialog.Builder builder = AlertFactory.getFactory(context);
              builder.setMessage(ERROR_NOT_ENOUGH_SPACE)
                  .setCancelable(false)
                  .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                      progressDialog.dismiss();
                    }
                  });
              AlertDialog alert = builder.create();
              alert.show();
            }
          });
          return false;
        }
        // The file count is the progress maximum for both the copy phase and the cleaning phase.
        maxValue = difInfo.count;
        handler.post(new Runnable() {
          @Override
          public void run() {
            progressDialog.setMax(0);
            progressDialog.setProgress(0);
            progressDialog.setMax(maxValue);
            progressDialog.setMessage("Moving files. Please wait...");
            progressDialog.show();
          }
        });
        // Only this reader's folder is copied and removed. Anything else under RALNOTOR stays where
        // it is.
        srcDir += Config.getString("reader", "shortname") + "/";
        dstDir += Config.getString("reader", "shortname") + "/";
        File srcDirFile = new File(srcDir);
        // The whole tree was non-empty but this reader has no folder, so the move succeeds without
        // copying anything.
        if(!srcDirFile.exists()) {
          return true;
        }
        File dstDirFile = new File(dstDir);
        if(!dstDirFile.exists()) {
          dstDirFile.mkdir();
          new File(dstDir);
        }
        String[] files = srcDirFile.list();
        copyDir(srcDir, dstDir, files, progressDialog);
        handler.post(new Runnable() {
          @Override
          public void run() {
        	progressDialog.setProgress(0);
            progressDialog.setMax(maxValue);
            progressDialog.setMessage("Cleaning. Please wait...");
          }
        });
        // The source is deleted only after the whole copy returns; an IOException from copyDir
        // goes to the catch and leaves the source in place.
        cleanUpDir(srcDir, progressDialog);
        return true;
    } catch (Exception e) {
      handler.post(new Runnable() {
        public void run() {
          AlertDialog.Builder builder = AlertFactory.getFactory(context);
          builder.setMessage(ERROR_UNKNOWN)
              .setCancelable(false)
              .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                  progressDialog.dismiss();
                }
              });
          AlertDialog alert = builder.create();
          alert.show();
        }
      });
    }
    return false;
  }

  /**
   * Recurses into subdirectories by appending "/" to the path. It counts and sums only
   * non-directory entries, adding them to the shared DirInfo.
   */
  private void directoryInfo(String srcDir, DirInfo difInfo) {
    // read files
    File fc = new File(srcDir);
    if (fc.isDirectory()) {
      String[] files = fc.list();
      for (int i = 0; i < files.length; i++) {
        String file = files[i];
        File srcConnection = new File(srcDir + file);
        if (srcConnection.isDirectory()) {
          directoryInfo(srcDir + file + "/", difInfo);
        } else {
          difInfo.count++;
          difInfo.size += srcConnection.length();
        }
      }
    }
  }

  /**
   * Accumulator filled by directoryInfo: total bytes and number of files.
   */
  private class DirInfo {
    public long size = 0;
    public int count = 0;
  }

  /**
   * Mirrors the source tree: mkDir creates each subdirectory before recursing, and each copied
   * file adds one step to the progress bar.
   */
  private void copyDir(String srcDir, String dstDir, String [] files, ProgressDialog progressDialog) throws IOException {
    for(int i=0; i<files.length; i++) {
      String file = files[i];
      File srcConnection = new File(srcDir + file);

      if(srcConnection.isDirectory()) {
        mkDir(dstDir+file);

        String [] fls = srcConnection.list();
        copyDir(srcDir + file+"/", dstDir + file+"/", fls, progressDialog);
      } else {
        copyFile(srcConnection, dstDir + file);
        handler.post(new Runnable() {
          public void run() {
            progressDialog.incrementProgressBy(1);
          }
        });
      }
    }
  }

  /**
   * Depth-first: each subdirectory is emptied before its own delete call, and the directory itself
   * is deleted last. Only files advance the progress bar, matching the file count used as maximum.
   */
  private void cleanUpDir(String dir, ProgressDialog progressDialog) {
    // read files
    File fc = new File(dir);

    if (fc.exists() && fc.isDirectory()) {
      String[] files = fc.list();
      for(int i=0; i<files.length; i++) {
        String file = dir + files[i];
        File fileConnection = new File(file);
        if (fileConnection.isDirectory()) {
          cleanUpDir(file + "/", progressDialog);
        }
        if(fileConnection.isFile()) {
          handler.post(new Runnable() {
            public void run() {
              progressDialog.incrementProgressBy(1);
            }
          });
        }
        fileConnection.delete();
      }
      fc.delete();
    }
  }

  /**
   * Builds the same RALNOTOR/<shortname>/ path used elsewhere; the SD branch uses
   * updatePathSDCard, which getUpdateLocation refreshes through isSDCardAvailable.
   */
  public static void createRequiredDirectories() {
    int currentOption = getUpdateLocation();
    String srcDir;
    if(currentOption==RADIO_LOCAL) {
      srcDir = Manager.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/RALNOTOR/";
    } else {
      srcDir = updatePathSDCard + "RALNOTOR/";
    }
    srcDir += Config.getString("reader", "shortname") + "/";
    mkDir(srcDir);
  }

  /**
   * mkdirs also creates any missing parent folders, such as RALNOTOR/ above the shortname folder.
   */
  private static void mkDir(String path) {
    File fileConnection = new File(path);
    if (!fileConnection.exists() || !fileConnection.isDirectory()) {
      fileConnection.mkdirs();
    }
  }

  /**
   * Reads the whole file into one array sized from its length, stopping early if the stream
   * reports end of file. It then replaces any existing destination and writes the array in a
   * single call. The finally block closes the input only if the normal close above was not
   * reached.
   */
  private void copyFile(File srcConnection, String dst) throws IOException {
    FileInputStream is  = null;
    try {
      int size = (int)srcConnection.length();
      is = new FileInputStream(srcConnection);
      byte [] data = new byte[size];
      int count = 0;
      while(count < size) {
        int len = is.read(data, count, size-count);
        if(len >=0) {
          count += len;
        } else {
          break;
        }
      }
      is.close();
      is = null;
      File dstConnection = new File(dst);
      if(dstConnection.exists()) {
        dstConnection.delete();
        dstConnection = new File(dst);
      }
      dstConnection.createNewFile();
      File dstConnection1 = new File(dst);
      FileOutputStream os = new FileOutputStream(dstConnection1);
      os.write(data);
      os.flush();
      os.close();
    } finally {
      try {
        if(is!=null) {
          is.close();
        }
      } catch (IOException e) {
        // do nothing
      }
    }
  }

  /**
   * Built only once per instance; later calls keep the existing group and its current selection.
   */
  private void initRadioButtons(Context context) {

    if (buttonGroup == null) {
      RadioButton rb;
      int updateLocation = getUpdateLocation();
      buttonGroup = new RadioGroup(context);
      radioButtons = new Vector<RadioButton>();
      rb = new RadioButton(context);
      rb.setText("File system");
      rb.setTextColor(Color.WHITE);
      rb.setId(RADIO_LOCAL);    
      buttonGroup.addView(rb);
      radioButtons.addElement(rb);

      rb = new RadioButton(context);
      rb.setText("SDCard");
      rb.setTextColor(Color.WHITE);
      rb.setId(RADIO_SDCARD);
      buttonGroup.addView(rb);
      radioButtons.addElement(rb);
      // Selects the stored option by id, which works because ids equal RADIO_LOCAL and
      // RADIO_SDCARD.
      buttonGroup.check(updateLocation);
    }
  }

  private TextView getDescription(Context context) {
    if (description == null) {
      description = new TextView(context);
      description.setText("Default options:");
      description.setTextColor(Color.WHITE);
    }

    return description;
  }

  /**
   * The default applies only when no value is stored: SD if writable storage is mounted, otherwise
   * local. A stored value is returned even when the card is gone.
   */
  public static int getUpdateLocation() {
    SharedPreferences settings = Manager.getInstance().getApplicationContext().getSharedPreferences(CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
    int updateLocation;
    if (UpdateTab.isSDCardAvailable()) {
      updateLocation = settings.getInt(UPDATE_LOCATION, UpdateTab.RADIO_SDCARD);
    } else {
      updateLocation = settings.getInt(UPDATE_LOCATION, UpdateTab.RADIO_LOCAL);
    }
    return updateLocation;
  }

  /**
   * commit writes synchronously, so the next getUpdateLocation call sees the new value.
   */
  public static void setUpdateLocation(int checked) {
    SharedPreferences settings = Manager.getInstance().getApplicationContext().getSharedPreferences(CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = settings.edit();
    ed.putInt(UPDATE_LOCATION, checked);
    ed.commit();
  }
  
  /**
   * Check, whether update directory exists on the storage and not empty
   * @return true if exists and false otherwize
   */
  public static boolean isUpdateOnStorage() {
    // Resolves to <base>/RALNOTOR/<shortname>/update/, where base comes from getUpdatePath.
    final String updateDirName = UpdateTab.getUpdatePath() + "RALNOTOR/" + Config.getString("reader", "shortname") + "/update/";
    boolean result = false;

    try {
      File updateDir = new File(updateDirName);

      if (updateDir.exists()) {
        String [] list = updateDir.list();
        // An empty or unlistable directory is routed to the catch, which logs it and leaves the
        // result false, the same as a missing directory.
        if (list == null || list.length == 0)
          throw new IOException("update/ dir is empty or not exist.");
        result = true;
      }
    } catch (Exception e) {
      RALNOTORLogger.d(TAG, "isUpdatedOnStorage " + e );
    }
    return result;
  }
}
