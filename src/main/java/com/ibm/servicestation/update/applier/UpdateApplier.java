package com.ibm.servicestation.update.applier;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LogLevel;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet context listener applying the pending plug-in updates when the web application starts.
 */
public class UpdateApplier implements ServletContextListener
{
  /*
   *  Class constants shared.
   */

  static final String COPYRIGHT = "Sample Company Confidential\n" //$NON-NLS-1$
      + "Technical Support Appliance Version 2 Release 11 Modification 0\n" //$NON-NLS-1$
      + "(C) Copyright Sample Company 2011, 2022"; //$NON-NLS-1$

  /**
   * Used only to stamp console lines when no logging service is available.
   */
  private static final SimpleDateFormat formatter = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss.SSS zzz");
  /*
   *  Class variables.
   */

  /**
   * Folder: /opt/ibm/servicestation
   */
  public static final File ssFolder = new File("/opt/ibm/servicestation");
  /**
   * Folder: /opt/ibm/servicestation/workspace
   */
  public static final File workspaceFolder = new File(ssFolder, "workspace");
  /**
   * Folder: /opt/ibm/servicestation/tsa.war/WEB-INF/eclipse/plugins-tsa
   */
  public static final File pluginsFolder = new File(ssFolder,
      "tsa.war/WEB-INF/eclipse/plugins-tsa");
  /**
   * Folder: /opt/ibm/servicestation/tsa.war/WEB-INF/eclipse/plugins
   */
  private static final File softlinkPluginsFolder = new File(ssFolder,
      "tsa.war/WEB-INF/eclipse/plugins");
  private static final String PLUGIN_NAME = "com.ibm.servicestation.update.lwi"; //$NON-NLS-1$
  /**
   * Folder: /opt/ibm/servicestation/tsa.war/WEB-INF/lib
   */
  private static final File webappLibFolder = new File(ssFolder, "tsa.war/WEB-INF/lib");
  /**
   * Folder: /opt/ibm/servicestation/workspace/update
   */
  public static final File updateFolder = new File(workspaceFolder, "update");
  /**
   * Folder: /opt/ibm/servicestation/workspace/update/plugins
   */
  private static final File sourcePluginsFolder = new File(updateFolder, "plugins");

  private static final Log logger;

  // Without a logging service, messages are written to the console instead.
  static {
    // Throwable is caught, not just Exception, so an error raised while loading the logging
    // classes leaves logger null instead of failing the initialization of this class.
    Log aLogger = null;
    try {
      aLogger = Log.getLog(MethodHandles.lookup().lookupClass());
    } catch (final Throwable t) {
    }
    logger = aLogger;
  }

  /**
   * The first object is the message and each further object becomes its own line; with no objects
   * the message is empty. The level is sent lower-cased to the logging service and printed as
   * given on the console.
   */
  private static void log(final String level, final Object... o) {
    final Date now = new Date();
    final StringBuffer txt = new StringBuffer((o.length > 0) ? String.valueOf(o[0]) : "");

    for (int addInfoIndex = 1; addInfoIndex < o.length; addInfoIndex++) {
      txt.append("\n" + String.valueOf(o[addInfoIndex]));
    }
    if (logger == null) {
      System.out.println(
          "[" + formatter.format(now) + "] [" + level + "] [UpdateApplier] " + txt.toString());
    } else {
      logger.log(LogLevel.forName(level.toLowerCase()), txt.toString(), null);
    }
  }

  /**
   * Logging service for <i>information</i> messages.
   * 
   * @param o an object corresponding to a message (generally a string) or a list of objects, each
   * for a line.
   */
  protected static void logInfo(final Object... o) {
    log("INFO", o);
  }

  /**
   * Logging service for <i>debug</i> messages.
   * 
   * @param o an object corresponding to a message (generally a string) or a list of objects, each
   * for a line.
   */
  protected static void logDebug(final Object... o) {
    log("DEBUG", o);
  }

  /**
   * Logging service for <i>warning</i> messages.
   * 
   * @param o an object corresponding to a message (generally a string) or a list of objects, each
   * for a line.
   */
  protected static void logWarn(final Object... o) {
    log("WARN", o);
  }

  /**
   * Logging service for <i>error</i> messages.
   * 
   * @param o an object corresponding to a message (generally a string) or a list of objects, each
   * for a line.
   */
  protected static void logError(final Object... o) {
    log("ERROR", o);
  }

  /**
   * Applies the pending updates, if any, when the web application starts.
   */
  @Override
  public void contextInitialized(final ServletContextEvent event) {
    logInfo("ContextInitialized: started.");
    // Every exception ends here and is only logged, so a failed update never stops the web
    // application from starting.
    try {
      // A missing required folder throws before anything on disk is touched.
      verifyLocations();
      if (updateFolder.exists()) {
        logInfo("Processing updates...");
        if (updateFolder.isDirectory()) {
          applyUpdates();
        } else {
          logError(
              "Cannot proceed: a file having the same name than the update-folder has been found.");
        }
      } else {
        logInfo("As no updates are available, no action will be performed.");
      }
    } catch (final Exception e) {
      logError("Unexpected error found during the update application process.", e);
    }
    logInfo("ContextInitialized: finished.");
  }

  @Override
  public void contextDestroyed(final ServletContextEvent event) {
    logInfo("ContextDestroyed: started.");
    logInfo("ContextDestroyed: finished.");
  }

  /**
   * Copies the most recent version of this update applier to the web application /lib folder and
   * deletes the older copies found there.
   */
  public static void updateContextListener() {
    try {
      verifyLocations();
      final Plugin plugin = findParentPlugin();
      if (plugin != null) {
        // The copy keeps the plug-in file name, so lib copies of different versions have different
        // names.
        final File target = new File(webappLibFolder, plugin.getFile().getName());
        // Freshness is judged by modification time, not by VRMF. When the lib copy is at least as
        // recent, older lib copies stay in place, because the cleanup below only runs after a
        // copy.
        if (target.exists() && (target.lastModified() >= plugin.getFile().lastModified())) {
          logInfo(
              "A copy of the most recent version of the update plug-in is already into the web application 'lib' folder ("
                  + plugin.getVRMF() + ").");
        } else {
          logInfo(
              "The most recent version of the update plug-in will be copied into the web application 'lib' folder ("
                  + plugin.getVRMF() + ").");
          logInfo("Source: " + plugin.getFile().toPath() + " Target: " + target.toPath());
          Files.copy(plugin.getFile().toPath(), target.toPath(),
              StandardCopyOption.REPLACE_EXISTING);
          logInfo(
              "The most recent version of the update plug-in has been successfully copied into the web application 'lib' folder.");
          for (final File libFile : webappLibFolder.listFiles()) {
            // The trailing underscore limits deletion to files of exactly this plug-in, and leaves
            // plug-ins whose names merely start with the same text.
            if (libFile.isFile() && libFile.getName().startsWith(PLUGIN_NAME + "_")
                && !libFile.getName().equals(plugin.getFile().getName())) {
              logInfo("An old UpdateApplier plug-in will be deleted from the /lib folder...",
                  libFile.getPath());
              if (libFile.delete()) {
                logInfo(
                    "...the old UpdateApplier plug-in has been successfully deleted from the /lib folder.");
              } else {
                logError(
                    "...the old UpdateApplier plug-in couldn't be deleted from the /lib folder.");
              }
            }
          }
        }
      } else {
        // Thrown only to reach the catch below, which logs it.
        throw new RuntimeException("Couldn't find the plug-in containing this class ("
            + UpdateApplier.class.getCanonicalName() + ").");
      }
    } catch (final Exception e) {
      logError("Couldn't copy the newest update plug-in to the web application 'lib' folder.", e);
    }
  }

  /**
   * Returns the highest VRMF among the matching jars, or null if there are none. Every match has
   * exactly PLUGIN_NAME as its name, since the name ends at the first underscore, so compareTo
   * never rejects on name. A non-numeric VRMF still throws out of here. On equal versions the
   * first one listed is kept, and listing order is not defined.
   */
  private static Plugin findParentPlugin() {
    final File pluginFiles[] = pluginsFolder.listFiles();
    Plugin result = null;

    for (final File pluginFile : pluginFiles) {
      if (pluginFile.isFile() && pluginFile.getName().startsWith(PLUGIN_NAME + "_")
          && pluginFile.getName().toLowerCase().endsWith(".jar")) {
        final Plugin plugin = new Plugin(pluginFile);

        if ((result == null) || (plugin.compareTo(result) > 0)) {
          result = plugin;
        }
      }
    }
    return result;
  }

  /**
   * Throws on the first location that is missing or not a directory. exists and isDirectory follow
   * symbolic links, so a link to a folder passes.
   */
  private static void verifyLocations() {
    final File mustExistLocations[] = new File[]{ ssFolder, workspaceFolder, pluginsFolder,
        softlinkPluginsFolder };

    for (final File f : mustExistLocations) {
      if (!f.exists() || !f.isDirectory()) {
        throw new RuntimeException("Required location not found: \"" + f.getPath() + "\".");
      }
    }
    logInfo("Locations verified.");
  }

  private void applyUpdates() {
    // Links are rebuilt only after a successful copy; if the copy fails or the source is missing,
    // the existing links stay as they were.
    if (installAppPluginFiles()) {
      rebuildTSAPluginSoftlinks();
    }
  }

  private static boolean installAppPluginFiles() {
    logInfo("Installing application plug-in files...");
    boolean success = false;
    File sourcedir = sourcePluginsFolder;
    File targetdir = pluginsFolder;

    // The copy merges into the plug-ins folder: files of the same name are overwritten, and files
    // absent from the update stay. A failure part way through leaves the files copied so far in
    // place.
    if (sourcedir.exists()) {
      logInfo("Copying " + sourcedir.getAbsolutePath() + " to " + targetdir.getAbsolutePath());
      try {
        copy(sourcedir, targetdir);
        success = true;
        logInfo("Copy of /plugins succeeded.");
      } catch (final Exception e) {
        logError("Copy of /plugins failed.", e);
      }
    } else {
      logWarn("The source /plugins directory was not found: " + sourcedir);
    }
    if (success) {
      logInfo("...application plug-in files installed.");
    } else {
      logWarn("...application plug-in files were not installed.");
    }
    return success;
  }

  /**
   * Returns false when any link couldn't be deleted or created, but keeps going so that as many
   * links as possible are handled.
   */
  private static boolean rebuildTSAPluginSoftlinks() {
    logInfo("Rebuilding TSA plug-in softlinks...");
    boolean success = true;
    final List<File> deletedList = new ArrayList<>();
    final List<File> createdList = new ArrayList<>();
    final StringBuffer addInfo = new StringBuffer();

    // Determine the address of the active plug-in location.
    final File altPluginsFolder = new File(softlinkPluginsFolder.getParentFile(), "plugins-tsa");
    boolean altPluginsFolderExists = false;

    // An IOException here leaves the flag false, so new links then point into pluginsFolder.
    try {
      altPluginsFolderExists = altPluginsFolder.exists()
          && Files.isSymbolicLink(altPluginsFolder.toPath())
          && Files.readSymbolicLink(altPluginsFolder.toPath()).normalize()
              .equals(pluginsFolder.toPath());
      if (altPluginsFolderExists) {
        logInfo("Alternate plug-ins folder exists (" + altPluginsFolder.getPath() + ").");
      } else {
        logInfo("Alternate plug-ins folder does not exist (" + altPluginsFolder.getPath() + ").");
      }
    } catch (final IOException e) {
      logError("Couldn't verify if alternate plug-ins folder exists.", e);
    }

    // Delete every softlink pointing into either the plug-ins folder or the alternate one, so
    // that the softlinks can be rebuilt from the actual content of the folder.
    for (final File softlinkPlugin : softlinkPluginsFolder.listFiles()) {

      if (Files.isSymbolicLink(softlinkPlugin.toPath())) {
        try {
          // Read the link for its target.
          Path softlinkTargetPath = Files.readSymbolicLink(softlinkPlugin.toPath());

          // A relative link target is relative to the folder holding the link, which is how the
          // file system reads it.
          if (!softlinkTargetPath.isAbsolute()) {
            softlinkTargetPath = softlinkPluginsFolder.toPath().resolve(softlinkTargetPath);
          }
          // The canonical form removes ".." and further links, so the test below sees where the
          // link really ends. It is compared with the canonical folders, and links into any other
          // folder are kept.
          final File softlinkTargetFile = softlinkTargetPath.toFile().getCanonicalFile();
          final File softlinkTargetDir = softlinkTargetFile.getParentFile();

          if ((softlinkTargetDir != null)
              && (softlinkTargetDir.equals(pluginsFolder.getCanonicalFile())
                  || softlinkTargetDir.equals(altPluginsFolder.getCanonicalFile()))) {
            // Deleting a symbolic link removes only the link, never the plug-in it points to.
            if (softlinkPlugin.delete()) {
              deletedList.add(softlinkPlugin);
            } else {
              logError(" => Old TSA plug-in softlink couldn't be deleted! ("
                  + softlinkPlugin.getName() + ")");
              success = false;
            }
          }
        } catch (final IOException e) {
          logError("Exception caught while processing old TSA plug-in softlink ("
              + softlinkPlugin.getPath() + ").", e);
          success = false;
        }
      } else {
        // Regular files are never deleted here, only reported.
        logWarn("A regular file was found into the plug-in softlinks folder: "
            + softlinkPlugin.getName());
      }
    }
    addInfo.setLength(0);
    for (final File f : deletedList) {
      addInfo.append("\n  " + f.getName());
    }
    logInfo("Number of old TSA plug-in softlinks deleted: " + deletedList.size() + "."
        + addInfo.toString());

    // Create a softlink for every plug-in file found into the TSA plug-ins directory.
    for (final File tsaPlugin : (altPluginsFolderExists ? altPluginsFolder : pluginsFolder)
        .listFiles()) {

      // isFile follows links, so a link to a file in the source folder also gets a softlink, while
      // subfolders get none.
      if (tsaPlugin.isFile()) {
        final File softlinkPlugin = new File(softlinkPluginsFolder, tsaPlugin.getName());

        // exists follows the link, so a dangling link of that name counts as absent; the creation
        // below then fails and is logged.
        if (!softlinkPlugin.exists()) {
          try {
            // The target is absolute because the plug-ins folders are absolute, so the link
            // doesn't depend on the working directory.
            Files.createSymbolicLink(softlinkPlugin.toPath(), tsaPlugin.toPath());
            createdList.add(softlinkPlugin);
          } catch (final IOException e) {
            logError("Exception caught while attempting to create TSA plug-in softlink ("
                + softlinkPlugin.getPath() + ").", e);
            success = false;
          }
        } else {
          logWarn("TSA plug-in softlink won't be built: unexpectedly, it already exists ("
              + softlinkPlugin.getPath() + ").");
        }
      }
    }
    addInfo.setLength(0);
    for (final File f : createdList) {
      addInfo.append("\n  " + f.getName());
    }
    logInfo("Number of TSA plug-in softlinks built: " + createdList.size() + "."
        + addInfo.toString());

    return success;
  }

  /**
   * Removes the broken softlinks from the plug-in softlinks folder.
   * 
   * @return true if all of the broken softlinks have been deleted during the operation, else false
   * if an issue has been reported.
   */
  public static boolean removeBrokenSoftlinks() {
    logInfo("Removing broken TSA plug-in softlinks...");
    boolean success = true;
    final List<File> deletedList = new ArrayList<>();
    final StringBuffer addInfo = new StringBuffer();

    // Any symbolic link is checked, whatever folder it points into; regular files are left alone.
    for (final File softlinkPlugin : softlinkPluginsFolder.listFiles()) {

      if (Files.isSymbolicLink(softlinkPlugin.toPath())) {
        try {
          // Read the link for its target.
          Path softlinkTargetPath = Files.readSymbolicLink(softlinkPlugin.toPath());

          if (!softlinkTargetPath.isAbsolute()) {
            softlinkTargetPath = softlinkPluginsFolder.toPath().resolve(softlinkTargetPath);
          }
          final File softlinkTargetFile = softlinkTargetPath.toFile().getCanonicalFile();

          // A target that doesn't resolve to an existing file marks the link as broken.
          if (!softlinkTargetFile.exists()) {
            if (softlinkPlugin.delete()) {
              deletedList.add(softlinkPlugin);
            } else {
              logError(" => Broken TSA plug-in softlink couldn't be deleted! ("
                  + softlinkPlugin.getName() + ")");
              success = false;
            }
          }
        } catch (final IOException e) {
          logError("Exception caught while processing broken TSA plug-in softlink ("
              + softlinkPlugin.getPath() + ").", e);
          success = false;
        }
      } else {
        logWarn("A regular file was found into the plug-in softlinks folder: "
            + softlinkPlugin.getName());
      }
    }
    addInfo.setLength(0);
    for (final File f : deletedList) {
      addInfo.append("\n  " + f.getName());
    }
    logInfo("Number of broken TSA plug-in softlinks deleted: " + deletedList.size() + "."
        + addInfo.toString());
    return success;
  }

  /**
   * Copies a file or a folder. The content of a source folder is merged into the target folder; a
   * source file is copied into the target folder, or over the target file.
   * 
   * @param source the file or folder to copy.
   * @param target the folder where under then source will be copied or the source file to copy over
   * the target file.
   * @throws IOException if the copy throw an exception.
   */
  protected static void copy(final File source, final File target) throws IOException {

    // A missing source throws IllegalArgumentException, which is not covered by the declared
    // IOException.
    if (source.exists()) {

      // isDirectory and Files.copy follow symbolic links, so linked content is copied as real
      // files and folders.
      if (source.isDirectory()) {

        if (!target.exists() || target.isDirectory()) {
          final File sourceFiles[] = source.listFiles();

          if (!target.exists()) {

            target.mkdir();
          }
          for (final File sourceFile : sourceFiles) {
            // Copy each entry into the target directory.
            final File targetFile = new File(target, sourceFile.getName());

            // Recursion passes the full child path as target, so nested files land at target/name,
            // and a folder merges into an existing folder of the same name.
            copy(sourceFile, targetFile);
          }
        } else {
          // If the target is not a directory.
          throw new IOException(
              "Folder can't be copied: a file having the same name already exists at destination.");
        }
      } else {
        // If the source is not a directory.
        final String filename = source.getName();

        // source is a file.
        if (!target.exists()) {
          // The target doesn't exist, so it's a new file to copy.
          Files.copy(source.toPath(), target.toPath());
        } else if (target.isDirectory()) {
          // Copy the file into the target directory.
          final File fileTarget = new File(target, filename);

          if (!fileTarget.exists() || !fileTarget.isDirectory()) {
            // Without REPLACE_EXISTING, Files.copy fails on an existing file, so the option is
            // chosen by whether one is already there.
            Files.copy(source.toPath(), fileTarget.toPath(),
                fileTarget.exists() ? new CopyOption[]{ StandardCopyOption.REPLACE_EXISTING }
                : new CopyOption[]{});
          } else {
            // A folder having the same name already exists in the target directory.
            throw new IOException(
                "File can't be copied: the folder having the same name already exists at destination.");
          }
        } else {
          // target is file and already exists, overwrite it.
          Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
    } else {
      // If the source doesn't exist.
      throw new IllegalArgumentException("Source must exist (" + source.getPath() + ").");
    }
  }
}
