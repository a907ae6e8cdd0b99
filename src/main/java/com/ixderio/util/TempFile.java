package com.ixderio.util;

import com.ixderio.OS;

import java.io.File;
import java.io.IOException;

/**
 * Represents a temporary file.
 *
 * This class is not for external use yet.
 */
public class TempFile extends Task {
  /**
   * Creates a temporary file.
   *
   * The file will be automatically deleted when the virtual machine exits.
   */
  public static File create( String prefix, String suffix ) throws IOException {
    // The file is also marked for deletion at virtual machine exit.
    File file = OS.createTempFile( prefix, suffix );
    deleteOnExit( file );
    return file;
  }

  /**
   * Creates a temporary file.
   *
   * The file will be automatically deleted when the virtual machine exits.
   */
  public static File create( String prefix, String suffix, File directory ) throws IOException {
    File file = OS.createTempFile( prefix, suffix, directory );
    deleteOnExit( file );
    return file;
  }

  /**
   * Creates a temporary file.
   *
   * The file will be deleted after <code>delayMillis</code> or when the virtual machine exits, whichever comes first.
   */
  public static File create( String prefix, String suffix, File directory, long delayMillis ) throws IOException {
    File file = OS.createTempFile( prefix, suffix, directory );
    // The constructor registers the instance with the maintenance scheduler, so no reference needs
    // to be kept.
    new TempFile( file, delayMillis );
    return file;
  }

  /**
   * Currently does nothing.
   */
  public static void sweep(){
  }

  /**
   * Requests that the file be deleted when the virtual machine exits.
   */
  public static void deleteOnExit( File f ){
    f.deleteOnExit();
  }

  // --
  // Handle deletion.
  // --

  /**
   * @param file is the file to delete.
   */
  private TempFile( File file ) {
    itsFile = file;
    deleteOnExit( file );
  }

  /**
   * @param file is the file to delete.
   * @param delayToLiveMs is the delay to live in milliseconds before the file is deleted, up to being deleted when the virtual machine exits, whichever comes first.
   */
  private TempFile( File file, long delayToLiveMs ) {
    this(file);
    // Runs once after delayToLiveMs; exit-time deletion stays registered as well.
    PeriodicTask.maintenance.scheduleOnce( this, delayToLiveMs );
  }

  /**
   * The field is cleared after the first run, so a repeat run does nothing. The result of delete
   * is ignored.
   */
  protected void doRun() {
    File file = itsFile;
    if ( file != null ) {
      file.delete();
      itsFile = null;
    }
  }

  /**
   * Always returns 0.
   */
  public long scheduledExecutionTime() { return 0; }

  // --
  // Member variables.
  // --

  private File itsFile = null;
}
