// Stand-in for the ECC update-service client (backed by a local update repository): the metadata of
// an update, read from its update.properties.
package com.ibm.ecc.protocol.updateorder;

import java.util.Calendar;

public class UpdateMetaData {

    private final String version;
    private final String description;
    private final Calendar releaseDateTime;
    private final UpdateReference[] superseding;

    public UpdateMetaData(String version, String description, Calendar releaseDateTime,
            UpdateReference[] superseding) {
        this.version = version;
        this.description = description;
        this.releaseDateTime = releaseDateTime;
        this.superseding = superseding;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public Calendar getReleaseDateTime() {
        return releaseDateTime;
    }

    /** The update that supersedes this one, as a one-element array; null when none does. */
    public UpdateReference[] getSuperseding() {
        return superseding;
    }
}
