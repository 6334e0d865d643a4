/*
 * Runs one update of the app resources by passing each CDSProcessor call on to four
 * FileProcessors: css, config, tab icons and cgdb. The resource JSON is fetched from the
 * configured cds.app_resources_url and handed to each processor by isUpdateAvailable and
 * getDownloadSize. getDownloadSize also records the server's modification date, which finish saves
 * against that URL once the processors finish without a cancel. Each processor keeps its own
 * status, file list and dates; here sizes and counts are summed, support is ORed and status is the
 * minimum. setParameters must run before any call that uses the connection manager or settings
 * helper.
 */
package com.ralnotor.reader.cds.processors;

import android.app.ProgressDialog;

import com.ralnotor.reader.cds.CDSSettingsOpenHelper;
import com.ralnotor.reader.cds.ConnectionManager;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.utils.Config;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContentProcessor implements CDSProcessor {

  /**
   * Order matters: finish and backup run in this order, and finish reads the cancel flag from the
   * first entry.
   */
  private FileProcessor[] processors;
  private ConnectionManager downloader;
  private CDSSettingsOpenHelper helper;
  /**
   * Set by getDownloadSize and null until then; finish saves it as the date for the resources URL.
   */
  private String modificationDate;

  public ContentProcessor() {
    processors =
        new FileProcessor[] { new FileProcessor("css"), new FileProcessor(
            "config"), new TabIconProcessor(), new CGDBProcessor() };
  }

  @Override
  public boolean isUpdateAvailable() throws Exception {
    boolean sourceChanged = false;
    String url = Config.getString("reader", "cds.app_resources_url");
    JSONObject jResources = downloader.getResourceJSON(url);
    for (FileProcessor processor : processors) {
      processor.setResources(jResources);
      // |= rather than || so every processor is asked even after one reports a change, and each
      // one sets its own supported flag.
      sourceChanged |= processor.isUpdateAvailable();
    }
    return sourceChanged;
  }

  @Override
  public void downloadFiles(ProgressDialog dialog) throws Exception {
    for (FileProcessor processor : processors) {
      processor.downloadFiles(dialog);
    }
  }

  @Override
  public int getDownloadSize() throws Exception {
    int totalDownloadSize = 0;
    String destination = Config.getString("reader", "cds.app_resources_url");
    JSONObject jResources = downloader.getResourceJSON(destination);
    // The date is taken when sizes are read, not when finish saves it.
    modificationDate = downloader.getModificationDate(destination);
    for (FileProcessor processor : processors) {
      processor.setResources(jResources);
      totalDownloadSize += processor.getDownloadSize();
    }
    return totalDownloadSize;
  }

  @Override
  public int getProcessCount() {
    int processCount = 0;
    for (FileProcessor processor : processors) {
      processCount += processor.getProcessCount();
    }
    return processCount;
  }

  @Override
  public void finish(ProgressDialog dialog) throws Exception {
    int status = getStatus();
    // Proceeds only while getStatus still reports STATUS_NONE, that is, while no processor holds a
    // lower status.
    if (status == STATUS_NONE) {
      for (FileProcessor processor : processors) {
        processor.finish(dialog);
      }
      // cancel sets every processor's flag together, so the first processor stands for all; a
      // processor that throws in finish skips this save.
      if (!processors[0].canceled) {
        String destination =
            Config.getString("reader", "cds.app_resources_url");
        helper.saveSettings(destination, modificationDate);
      }
    }
  }

  @Override
  public int getBackupSize() {
    int backupSize = 0;
    for (FileProcessor processor : processors) {
      backupSize += processor.getBackupSize();
    }
    return backupSize;
  }

  @Override
  public void backup(ProgressDialog dialog) throws Exception {
    for (FileProcessor processor : processors) {
      processor.backup(dialog);
    }
  }

  @Override
  public int getStatus() {
    // Reports the lowest status, starting from STATUS_NONE, so values above it never show.
    // Example: {NONE, SUCCESS, OS_ERROR, NONE} gives STATUS_OS_ERROR.
    int status = STATUS_NONE;
    for (FileProcessor processor : processors) {
      int processorStatus = processor.getStatus();
      if (processorStatus < status) {
        status = processorStatus;
      }
    }
    return status;
  }

  @Override
  public void setStatus(int status) {
    for (FileProcessor processor : processors) {
      processor.setStatus(status);
    }
  }

  @Override
  public void cleanUp() {
    for (FileProcessor processor : processors) {
      processor.cleanUp();
    }
  }

  @Override
  public void cancel() {
    for (FileProcessor processor : processors) {
      processor.cancel();
    }
    // downloader stays null until setParameters runs.
    if (downloader != null) {
      downloader.cancelUpdate();
    }
  }

  @Override
  public void reset() {
    for (FileProcessor processor : processors) {
      processor.reset();
    }
  }

  @Override
  public void setParameters(ConnectionManager downloader,
      CDSSettingsOpenHelper helper) {
    this.downloader = downloader;
    this.helper = helper;
    for (FileProcessor processor : processors) {
      processor.setConnectionManager(this.downloader);
      processor.setSettingsHelper(helper);
    }
  }

  @Override
  public boolean isSupported() {
    boolean supported = false;
    for (FileProcessor processor : processors) {
      // True if at least one processor still supports its type.
      supported |= processor.isSupported();
    }
    return supported;
  }

  @Override
  public ArrayList<String> getSupportedFiles(JSONObject resources) {
    // The files of every processor, whose dates they save.
    ArrayList<String> files = new ArrayList<String>();
    for (FileProcessor processor : processors) {
      ArrayList<String> processorFiles = processor.getSupportedFiles(resources);
      if (processorFiles != null) {
        files.addAll(processorFiles);
      }
    }
    return files;
  }

  @Override
  public void purge(ConnectionManager manager,
      CDSSettingsOpenHelper helper) throws Exception {
    // Purge everything
    IOUtil.cleanUpDir("", null);
    ArrayList<String> supportedFiles = new ArrayList<String>();
    String destination = Config.getString("reader", "cds.app_resources_url");
    JSONObject jResources = downloader.getResourceJSON(destination);

    // Calling getSupportedFiles also sets supported to false on any processor that finds no files.
    ArrayList<String> toDeleteFiles = getSupportedFiles(jResources);
    if (toDeleteFiles != null) {
      supportedFiles.addAll(toDeleteFiles);
    }
    // Passes deleteSettings the same file names that saveDates used as keys.
    helper.deleteSettings(toDeleteFiles);
  }
}
