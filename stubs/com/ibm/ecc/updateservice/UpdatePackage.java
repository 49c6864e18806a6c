// Stand-in for the ECC update-service client, backed by a local update repository: one package file
// of an ordered update (a regular file in the update's folder).
package com.ibm.ecc.updateservice;

import java.io.File;

public class UpdatePackage {

    private final UpdateOrderContext order;
    private final String updateId;
    private final long size;
    private boolean downloadEnabled = true;
    /** The package's file in the repository. */
    final File source;

    UpdatePackage(UpdateOrderContext order, String updateId, File source) {
        this.order = order;
        this.updateId = updateId;
        this.source = source;
        this.size = source.length();
    }

    /** Where the package is (or will be) downloaded: its name in the order's download folder. */
    public File getDownloadFilename() {
        return new File(order.downloadPathname, source.getName());
    }

    public String getUpdateId() {
        return updateId;
    }

    public long getSize() {
        return size;
    }

    public void setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled = downloadEnabled;
    }

    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }
}
