/*
 * An Ant task that rewrites a manifest so that each quoted "com.ralnotor.reader" reference with an
 * optional lowercase dotted suffix names the package com.ralnotor.reader.<shortname>. execute
 * resolves the short name first, then changePackage reads the whole file into memory, rewrites the
 * matching lines and overwrites the file in place. getShortName takes the name from the project
 * property product.shortname, or else from the defines file, and stores it back in that property.
 */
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
 * This class updates AndroidManifest.xml file by changing the package name of
 * the main activity.
 * 
 */
public class ManifestUpdater extends Task {

  private File manifestFile;
  private File definesFile;
  private boolean restore;

  public boolean isRestore() {
    return restore;
  }

  public void setRestore(boolean restore) {
    this.restore = restore;
  }

  public File getManifestFile() {
    return manifestFile;
  }

  public void setManifestFile(File manifestFile) {
    this.manifestFile = manifestFile;
  }

  public File getDefinesFile() {
    return definesFile;
  }

  public void setDefinesFile(File definesFile) {
    this.definesFile = definesFile;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException {
    this.log("Copying generated R.java file.");
    Project proj = getProject();

    try {
      proj.log(""); // just to put an empty line

      // Resolving the name before changePackage means a missing short name fails before the
      // manifest is opened for writing.
      getShortName();
      changePackage();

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
   * This method changes the package
   * 
   * @throws IOException
   */
  private void changePackage() throws IOException {
    this.log("Updating file " + manifestFile);
    if (!manifestFile.exists()) {
      throw new IOException("File " + manifestFile + " does not exist.");
    }
    
    // The whole file is buffered because it is overwritten only after the reader closes. A '\n'
    // goes before every line but the first, so line endings become '\n' and any final newline is
    // dropped.
    StringBuilder newContent = new StringBuilder();
    
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(
          manifestFile)));
      String l = in.readLine();

      // Matches a line with a quoted "com.ralnotor.reader" and an optional lowercase dotted suffix,
      // e.g. package="com.ralnotor.reader.old". Uppercase letters or digits in the suffix stop the
      // match, so quoted class names stay as they are.
      Pattern p = Pattern
          .compile("(.*?)\"com\\.ralnotor\\.reader([.a-z]*?)?\"(.*?)");

      while (l != null) {
        if(newContent.length() > 0){
          newContent.append('\n');
        }
        Matcher m = p.matcher(l);

        if (m.matches()) {
          String part1 = m.group(1) == null ? "" : m.group(1);
          String part3 = m.group(3) == null ? "" : m.group(3);
          // After the first call this returns the cached project property, so the defines file is
          // not read again for each line.
          String shortName = getShortName();
          // With short name "abc" the example line becomes package="com.ralnotor.reader.abc".
          newContent.append(part1).append("\"com.ralnotor.reader.").append(shortName).append("\"").append(part3);
        } else {
          newContent.append(l);
        }

        l = in.readLine();
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }
    
    // The restore flag changes only the log message, and the rewrite is the same either way.
    if(this.restore){
      this.log("Restoring manifest.");
    }else{
      this.log("Updating manifest.");
    }
    
    // PrintWriter(File) truncates the manifest before the buffered text is written.
    PrintWriter out = new PrintWriter(manifestFile);
    out.print(newContent.toString());
    out.close();
    manifestFile.setLastModified(System.currentTimeMillis());
    this.log("Done.");
  }

  private String getShortName() throws IOException {
    // A property that is already set takes priority over the defines file, whatever that file
    // contains.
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

        // The first matching line wins and its value is lowercased, so a line such as `
        // "shortname" : "ABC",` gives "abc". The leading .+? needs at least one character before
        // the key's opening quote.
        Pattern p = Pattern.compile(".+?\"shortname\"\\s*:\\s*\"(.+?)\".*");

        while (l != null) {
          Matcher m = p.matcher(l);

          if (m.matches()) {
            shortName = m.group(1).toLowerCase();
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

    // Reached only when the defines file has no matching line.
    throw new IOException("No shortname in " + definesFile);
  }

  /**
   * QA of ManifestUpdater
   */
  public static void main(String[] args){
    // The third group takes a capitalized last segment. Here group 2 is ".asdfadf.asf.asf." and
    // group 3 is ".Aadg", so the line printed is "com.ralnotor.com.dadg.Aadg".
    Pattern p = Pattern.compile("(.*?)\"com\\.ralnotor\\.reader([.a-z]*?)?(\\.[A-Z][a-zA-Z]*?)?\"(.*?)");
    String test = " asdlfkas f \"com.ralnotor.reader.asdfadf.asf.asf..Aadg\"asdasad";
    Matcher m = p.matcher(test);
    
    if(m.matches()){
      System.out.println("com.ralnotor.com.dadg" + (m.group(3) == null ? "" : m.group(3)));
    }
    
    // Prints false, because the uppercase 'A' cannot match [.a-z].
    System.out.println(test.matches("(.*?)\"com\\.ralnotor\\.reader([.a-z]*?)\"(.*?)"));
  }
}
