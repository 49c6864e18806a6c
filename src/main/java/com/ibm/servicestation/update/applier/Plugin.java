package com.ibm.servicestation.update.applier;

import java.io.File;

/**
 * Plug-in (or feature) representation, allowing to compare two versions of the same plug-in, based
 * on the VRMF (Version | Release | Modification | Fix)
 */
public class Plugin implements Comparable<Plugin>
{
  /*
   *  Class constants shared.
   */
  static final String COPYRIGHT = "Sample Company Confidential\n" //$NON-NLS-1$
      + "Technical Support Appliance Version 2 Release 11 Modification 0\n" //$NON-NLS-1$
      + "(C) Copyright Sample Company 2011, 2022"; //$NON-NLS-1$

  /*
   *  Class variables.
   */
  private final String name;
  private final File file;
  private final int vrmf[] = new int[]{ 0, 0, 0, 0 };
  private final boolean vrmfNaN;

  /**
   * Creates a plug-in representation object from a file.
   * 
   * @param file the plugin file associated to the plugin representation to create
   */
  public Plugin(final File file) {
    // The name is everything before the first underscore and the rest holds the VRMF, so an
    // underscore inside a plug-in name would cut the name short.
    final String nameChunks[] = file.getName().split("_", 2);
    boolean vrmfNaN = false;

    this.file = file;
    this.name = nameChunks[0];
    if (nameChunks.length > 1) {
      final String vrmfChunks[] = nameChunks[1].split("\\.");

      for (int i = 0; ((i < vrmfChunks.length - 1) && (i < vrmf.length)); i++) {
        try {
          // A non-numeric field stays 0 and flags the VRMF, which makes compareTo refuse this
          // plug-in.
          vrmf[i] = Integer.parseInt(vrmfChunks[i], 10);
        } catch (final NumberFormatException nfe) {
          vrmfNaN = true; // Keep parsing the remaining elements.
        }
      }
    }
    this.vrmfNaN = vrmfNaN;
  }

  /**
   * Returns the 'Version' element of this VRMF based on 4 elements: 'Version', 'Release',
   * 'Modification' and 'Fix'.
   * 
   * @return the 'Version' part.
   */
  public int getVersion() {
    return vrmf[0];
  }

  /**
   * Returns the 'Release' element of this VRMF based on 4 elements: 'Version', 'Release',
   * 'Modification' and 'Fix'.
   * 
   * @return the 'Release' part.
   */
  public int getRelease() {
    return vrmf[1];
  }

  /**
   * Returns the 'Modification' element of this VRMF based on 4 elements: 'Version', 'Release',
   * 'Modification' and 'Fix'.
   * 
   * @return the 'Modification' part.
   */
  public int getModification() {
    return vrmf[2];
  }

  /**
   * Returns the 'Fix' element of this VRMF based on 4 elements: 'Version', 'Release', 'Modification'
   * and 'Fix'.
   * 
   * @return the 'Fix' part.
   */
  public int getFix() {
    return vrmf[3];
  }

  /**
   * Returns a string representation of this VRMF based on 4 elements: 'Version', 'Release',
   * 'Modification' and 'Fix'.
   * 
   * @return the version string.
   */
  public String getVRMF() {
    // Fields absent from the file name print as 0, so "x_1.2.jar" shows as 1.2.0.0.
    return vrmf[0] + "." + vrmf[1] + "." + vrmf[2] + "." + vrmf[3];
  }

  /**
   * Returns the name of this plugin
   * 
   * @return the name of this plugin
   */
  public String getName() {
    return name;
  }

  public File getFile() {
    return file;
  }

  @Override
  public int compareTo(final Plugin o) {
    int result = 0;

    if (o != null) {
      if (getName().equals(o.getName())) {
        if (!vrmfNaN && !o.vrmfNaN) {
          for (int i = 0; ((i < vrmf.length) && (result == 0)); i++) {
            result = Integer.compare(vrmf[i], o.vrmf[i]);
          }
        } else {
          throw new UnsupportedOperationException("Cannot compare: non-numeric VRMF detected.");
        }
      } else {
        throw new IllegalArgumentException("Cannot compare: plug-ins don't have the same name.");
      }
    } else {
      throw new NullPointerException("Cannot compare: the given plug-in is null.");
    }
    return result;
  }
}
