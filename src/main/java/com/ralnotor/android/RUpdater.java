package com.ralnotor.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This class copies newly generated R.java file by changing its package name and stores
 * it to com/ralnotor/reader. It also generates additional classes which extend Reader and 
 * ImageProvider.
 * 
 */
public class RUpdater extends Task {

	private File outFile;
	private File tempFile;
	private File readerFile;
	private File definesFile;
	private boolean generateProvider = true;

	public boolean isGenerateProvider() {
    return generateProvider;
  }

  public void setGenerateProvider(boolean generateProvider) {
    this.generateProvider = generateProvider;
  }

  public File getDefinesFile() {
    return definesFile;
  }

  public void setDefinesFile(File definesFile) {
    this.definesFile = definesFile;
  }

  public File getOutFile() {
		return outFile;
	}

	public void setOutFile(File outFile) {
		this.outFile = outFile;
	}
	
	public File getReaderFile() {
	  return readerFile;
	}

	public void setReaderFile(File readerFile) {
	  this.readerFile = readerFile;
	}

	public File getTempFile() {
		return tempFile;
	}

	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.tools.ant.Task#execute()
	 */
	@Override
	public void execute() throws BuildException {
		this.log("Copying generated R.java file.");
		Project proj = getProject();
		
		try {
		  proj.log(""); // just to put an empty line
		  
		  // The short name is resolved before anything else, so a missing name stops the build
		  // before the temporary R.java is consumed and deleted.
		  getShortName();
		  changePackage();
		  extendReader();
		  // The ImageProvider subclass is written by default; setting generateProvider to false
		  // skips it.
		  if(this.generateProvider){      
		    extendProvider();
		  }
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
	 * Method changes the package and stores file to outFile.
	 * 
	 * @throws IOException
	 */
	private void changePackage() throws IOException {
		this.log("Updating file " + tempFile);
		if (!tempFile.exists()) {
		  this.log("File not found");
			throw new IOException("File " + tempFile + " does not exist.");
		}
		
		outFile.createNewFile();
		System.out.println("Created " + this.outFile + " " + outFile.exists());
		
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
		    tempFile)));
		PrintWriter out = new PrintWriter(outFile);
    String l = in.readLine();
    // Every line that is exactly "package ..." is rewritten, so the copy always lands in
    // com.ralnotor.reader whatever package it was generated in.
    Pattern p = Pattern.compile("package (.+)");
    
    while (l != null) {      
      Matcher m = p.matcher(l);
      
      if (m.matches()) {
        out.println("package com.ralnotor.reader;");
      } else {
        out.println(l);
      }

      l = in.readLine();
    }
    
    out.close();
		in.close();
		
		// The temporary file is removed only after both streams are closed. The result of delete
		// is printed, not checked.
		System.out.println("Deleted: " + this.tempFile.delete());
	}
	
	/**
	 * Method generates a class which extends default Reader class. Package of this new class
	 * is based on short name of the product.
	 * 
	 * @throws IOException
	 */
	private void extendReader() throws IOException{
	  String shortName = getShortName();
	  
	  PrintWriter out = null;
    try {      
      out = new PrintWriter(this.readerFile);
      // Writes a one-line subclass, e.g. package com.ralnotor.reader.abc;public class Reader extends
      // com.ralnotor.reader.Reader{}.
      out.print("package com.ralnotor.reader." + shortName + ";public class Reader extends com.ralnotor.reader.Reader{}");
    } finally{
      if(out != null){
        out.close();        
      }      
    }
	}
	
	private void extendProvider() throws IOException {
    String shortName = getShortName();
    
    PrintWriter out = null;
    try {
      // Places ImageProvider.java beside readerFile, e.g. .../abc/Reader.java becomes
      // .../abc/ImageProvider.java. Every occurrence of "Reader.java" in the path is replaced. A
      // path without it stays unchanged, so readerFile itself is written.
      String path = this.readerFile.getPath().replace("Reader.java", "ImageProvider.java");
      out = new PrintWriter(new File(path));
      out.print("package com.ralnotor.reader." + shortName + ";public class ImageProvider extends com.ralnotor.reader.ImageProvider{}");
    } finally {
      if(out != null){
        out.close();        
      }      
    }
  }
	
	private String getShortName() throws IOException{
    // An existing product.shortname property wins and is returned without lowercasing.
    String shortName = getProject().getProperty("product.shortname");

    if (shortName != null) {
      return shortName;
    } else {
      if (definesFile == null || !definesFile.exists()) {
        throw new IOException("Reader file could not be found.");
      }

      BufferedReader in = null;
      try {
        in = new BufferedReader(new InputStreamReader(new FileInputStream(
            definesFile)));
        String l = in.readLine();

        // Expects a line such as   "shortname": "ABC", with at least one character before the key.
        // That line yields "abc".
        Pattern p = Pattern.compile(".+?\"shortname\"\\s*:\\s*\"(.+?)\".*");

        while (l != null) {
          Matcher m = p.matcher(l);

          if (m.matches()) {
            shortName = m.group(1).toLowerCase();
            // Cached so the later calls from extendReader and extendProvider skip the file scan.
            getProject().setProperty("product.shortname", shortName);
            return shortName;
          }

          l = in.readLine();
        }
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (Exception e) {
          }
        }
      }
    }

    throw new IOException("No shortname in " + definesFile);
  }

}
