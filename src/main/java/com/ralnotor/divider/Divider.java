package com.ralnotor.divider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This class is intended to divide all database files into chunks.
 * 
 */
public class Divider extends Task{
  
  private String inputDir;
  private String outputDir;
  // Inputs are indexed by their position in the directory listing; init sizes the array to it.
  // Slots left null are skipped by splitFile.
  private File[] fileNames;
  
  /**
   * @return the inputDir
   */
  public String getInputDir() {
    return inputDir;
  }

  /**
   * @param inputDir the inputDir to set
   */    
  public void setInputDir(String inputDir) {
    this.inputDir = inputDir;
  }

  /**
   * @return the outputDir
   */
  public String getOutputDir() {
    return outputDir;
  }

  /**
   * @param outputDir the outputDir to set
   */
  public void setOutputDir(String outputDir) {
    this.outputDir = outputDir;
  }

  /* (non-Javadoc)
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {
    if(outputDir == null){
      // Defaults are relative to the project base dir: res/raw for output, databases for input.
      outputDir = "res" + File.separator + "raw";
    }
    
    if(inputDir == null){
      inputDir = "databases";
    }
    
    Project proj = getProject();
    // Both paths end in a separator, so file names are appended directly.
    outputDir = proj.getBaseDir() + File.separator + outputDir + File.separator;
    inputDir = proj.getBaseDir() + File.separator + inputDir + File.separator;
    
    try {
      proj.log(""); // just to put an empty line
      init(inputDir, outputDir);
    } catch (IOException ex) {
      this.log("IOException: " + ex);
      throw new BuildException(ex);
    } catch (Exception e) {
      this.log("Exception: " + e);
      throw new BuildException(e);
    } finally {
      this.log("Done");
    }
  }
  
  /**
   * This  method initializes list of available files in main databases directory
   * and also creates output directory (if does not exist) for result files
   * 
   * @param input Input directory
   * @param output Output directory
   * 
   * @throws IOException
   */
  private void init(String input, String output) throws IOException {
    this.log("Gathering informations");
    this.log("Input dir: " + input);
    this.log("Output dir: " + output);    
    
    if (!new File(input).exists()) {
      this.log("Input directory doesn't exist. Exiting");
      throw new IllegalArgumentException(
          "Database input directory doesn't exist. Exiting");
    }
    
    File outDir = new File(output);
    if (!outDir.exists()) {
      outDir.mkdirs();
    }
    
    File[] list = new File(input).listFiles();
    // A new array for each run, so a later run does not split entries left from an earlier one.
    fileNames = new File[list.length];
    this.log("Files found");
    
    File f = null;
    for (int i = 0; i < list.length; i++) {
      f = list[i];
      
      // This file is copied whole under the name if_modified_since, without an extension, and is
      // never split.
      if(f.getName().equals("if_modified_since.json")){
        System.out.println("\t" + f.getPath());
        copyFile(f, output, "if_modified_since");
      } else{
        fileNames[i] = f;
      }      
    }
    
    // That is 524288 bytes. The log shows 524 KB because it divides by 1000.
    int splitSize = 1024 * 512;
    this.log("Files will be divided into " + (splitSize / 1000) + "KB chunks");
    for(int i = 0; i < fileNames.length; i++){
      splitFile(fileNames[i], output, splitSize);
    }
  }
  
  /**
   * This method copies file but changes its name to newFileName.
   * 
   * @param file
   * @param output
   * @param newFileName
   */
  private void copyFile(File file, String output, String newFileName) {
    this.log("Copying " + file.getPath() + " and changing his name");
    if (file.exists()) {
      try {
        FileInputStream in = new FileInputStream(file);        
        byte tmpArray[] = new byte[(int) file.length()];
        
        File newFile = new File(output + newFileName);        
        // An existing target is left untouched and nothing is copied.
        if (!newFile.createNewFile()) {
          in.close();
          return;
        }
        
        OutputStream out = new FileOutputStream(newFile);
        int offset = 0;
        int read = 0;
        int length = (int)file.length();
        
        // Loops because a single read may return fewer bytes than requested. It stops early at end
        // of stream.
        while (read < length) {
          int r = in.read(tmpArray, offset, length - offset);
          if (r < 0) {
            break;
          } else {
            read += r;
            offset = read;
          }
        }
        
        out.write(tmpArray, 0, read);
        out.close();
        in.close();
      } catch (Exception e) {
        throw new BuildException(e);
      }
    }
    
    this.log("File copied succesfuly");
  }
  
  /**
   * Method reads an input file and divides it into chunks of the given size.
   * Method stores divided files into output directory.
   * From one file, it produces chunks in output directory which have names in following
   * pattern:<br /><i>{filename}_{chunk_number}</i>
   * 
   * @param file File which is to be divided
   * @param output Output directory where chunks should be stored
   */
  private void splitFile(File file, String output, int size) {    
    if(file != null){
      this.log("Dividing: " + file.getPath());
    } else {
      return;
    }
    
    String fileName = file.getName();
    // The name is cut at the first dot, dashes become underscores, and the result is lowercased:
    // "Main-DB.v2.sqlite" gives "main_db".
    fileName = fileName.substring(0, fileName.indexOf('.'));
    fileName = fileName.replace('-', '_').toLowerCase();    
    OutputStream out = null;
    
    if (file.exists()) {
      try {
        FileInputStream in = new FileInputStream(file);
        int c = 0;
        
        byte tmpArray[] = new byte[size];
        while (true) {
          
          // Chunks are numbered from 0. For example, 1,200,000 bytes gives main_db_0 and main_db_1
          // with 524288 bytes each, and main_db_2 with 151424.
          File newFile = new File(output + fileName + "_" + c);
          // If a chunk already exists, splitting stops there and the existing chunks are kept.
          if (!newFile.createNewFile()) {
            if (out != null) {
              out.close();
            }
            in.close();
            return;
          }
          
          out = new FileOutputStream(newFile);
          int read = in.read(tmpArray);
          if (read > 0) {
            out.write(tmpArray, 0, read);
          }
          
          // A short read ends the split. A file whose length is an exact multiple of the chunk
          // size therefore ends with an empty chunk.
          if (read < size) {
            out.close();
            in.close();
            return;
          }
          
          out.close();
          c++;
        }
      } catch (Exception e) {
        throw new BuildException(e);
      }
    }
  }
}
