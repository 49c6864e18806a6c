// Stand-in for the ECC update-service client, backed by a local update repository: the folder named
// by the "updateRepository" setting of eccBase.properties. An update with id X is the folder X in it
// (ids with slashes make subfolders), holding update.properties (version, description, releaseDate
// yyyy-MM-dd'T'HH:mm:ss in local time, optional supersededBy and restriction) and its package files.
// An order names "class/id" (e.g. "ptf/X"); supersededBy, the expansion details and the packages
// name the id alone, in the class of the order.
package com.ibm.ecc.updateservice;

import com.ibm.ecc.common.Config;
import com.ibm.ecc.common.ECCException;
import com.ibm.ecc.protocol.Credentials;
import com.ibm.ecc.protocol.Identity;
import com.ibm.ecc.protocol.Transport;
import com.ibm.ecc.protocol.updateorder.DeliveryPreference;
import com.ibm.ecc.protocol.updateorder.SelectSupersedes;
import com.ibm.ecc.protocol.updateorder.UpdateIdExpansionDetail;
import com.ibm.ecc.protocol.updateorder.UpdateMetaData;
import com.ibm.ecc.protocol.updateorder.UpdateReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UpdateOrderContext {

    public enum RestrictionType { PREVIEW }

    public enum RestrictionRule { CONTAINSANY }

    private static final String UPDATE_PROPERTIES = "update.properties";
    private static final DateTimeFormatter RELEASE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private String[] updateIds;
    private boolean includeData = true;
    private boolean includeMetaData = true;
    private boolean includeUpdateIdExpansionDetail = true;
    private boolean includeSupersedes;
    private SelectSupersedes selectSupersedes = SelectSupersedes.allSuperseding;
    private boolean includeRestrictedUpdates;
    private RestrictionType restrictedInclusion;
    private RestrictionRule restrictedInclusionRule = RestrictionRule.CONTAINSANY;
    private Identity subject;
    private Identity submitter;
    private DeliveryPreference[] deliveryPreference;
    private final List<Credentials> credentials = new ArrayList<>();
    /** Read by UpdatePackage.getDownloadFilename. */
    File downloadPathname;

    private UpdateIdExpansionDetail[] expansionDetails;
    private UpdatePackage[] packages;

    /** The stand-in keeps no pool of connections. */
    public static void primeWebServicePool(int size) {
    }

    public void setUpdateIds(String[] updateIds) {
        this.updateIds = updateIds == null ? null : updateIds.clone();
    }

    public String[] getUpdateIds() {
        return updateIds;
    }

    public void setIncludeData(boolean includeData) {
        this.includeData = includeData;
    }

    public void setIncludeMetaData(boolean includeMetaData) {
        this.includeMetaData = includeMetaData;
    }

    public void setIncludeUpdateIdExpansionDetail(boolean includeUpdateIdExpansionDetail) {
        this.includeUpdateIdExpansionDetail = includeUpdateIdExpansionDetail;
    }

    public void setIncludeSupersedes(boolean includeSupersedes) {
        this.includeSupersedes = includeSupersedes;
    }

    public void setSelectSupersedes(SelectSupersedes selectSupersedes) {
        this.selectSupersedes = selectSupersedes;
    }

    public void setIncludeRestrictedUpdates(boolean includeRestrictedUpdates) {
        this.includeRestrictedUpdates = includeRestrictedUpdates;
    }

    public void setSelectRestrictedInclusions(RestrictionType restrictedInclusion) {
        this.restrictedInclusion = restrictedInclusion;
    }

    /** CONTAINSANY, the only rule: an update is visible when its restrictions contain the one asked for. */
    public void setSelectRestrictedInclusionRule(RestrictionRule restrictedInclusionRule) {
        this.restrictedInclusionRule = restrictedInclusionRule;
    }

    public void setSubject(Identity subject) {
        this.subject = subject;
    }

    public void setSubmitter(Identity submitter) {
        this.submitter = submitter;
    }

    /** Read by downloadUpdates, for the transports that fail. */
    public void setDeliveryPreference(DeliveryPreference[] deliveryPreference) {
        this.deliveryPreference = deliveryPreference;
    }

    public void addCredentials(Credentials[] more) throws ECCException {
        if (more == null || Arrays.asList(more).contains(null)) {
            throw new ECCException(1, "No credentials given");
        }
        credentials.addAll(Arrays.asList(more));
    }

    public void setDownloadPathname(File downloadPathname) {
        this.downloadPathname = downloadPathname;
    }

    /** Null until an order succeeded. */
    public UpdateIdExpansionDetail[] getUpdateIdExpansionDetail() {
        return expansionDetails;
    }

    /** Null until an order succeeded. */
    public UpdatePackage[] getUpdatePackages() {
        return packages;
    }

    public UpdatePackage getUpdatePackage(int i) {
        return packages[i];
    }

    /** Forgets the credentials; what the order found stays readable. */
    public void close() throws ECCException {
        credentials.clear();
    }

    /**
     * Looks up each update id in the repository and, when includeSupersedes is set, the chain of
     * updates that supersede it; fills the expansion details, their metadata and the packages.
     */
    public void orderUpdates() throws ECCException {
        expansionDetails = null;
        packages = null;
        if (updateIds == null || updateIds.length == 0) {
            throw new ECCException(1, "No update ids to order");
        }
        File repository = repository();
        Map<String, Properties> updates = new HashMap<>();
        List<UpdateIdExpansionDetail> details = new ArrayList<>();
        List<UpdatePackage> found = new ArrayList<>();
        for (String id : updateIds) {
            if (find(repository, id, updates) == null) {
                throw new ECCException(3000, "Update not found: " + id);
            }
            List<String> chain = new ArrayList<>();
            chain.add(id);
            if (includeSupersedes) {
                String next = supersededBy(repository, id, updates);
                while (next != null && !chain.contains(next)) {
                    chain.add(next);
                    next = supersededBy(repository, next, updates);
                }
                if (selectSupersedes == SelectSupersedes.lastSupersedingOnly) {
                    chain = chain.subList(chain.size() - 1, chain.size());
                }
            }
            for (String chainId : chain) {
                details.add(detail(repository, chainId, updates));
                if (includeData) {
                    found.addAll(packages(repository, chainId));
                }
            }
        }
        expansionDetails = includeUpdateIdExpansionDetail
                ? details.toArray(new UpdateIdExpansionDetail[0]) : new UpdateIdExpansionDetail[0];
        packages = found.toArray(new UpdatePackage[0]);
    }

    /**
     * Copies every download-enabled package of the order into the download folder; a context that
     * was not ordered has none. A transport named by the setting failingTransports (a comma-separated
     * list, e.g. DDPS) fails, as an unreachable network would.
     */
    public void downloadUpdates() throws ECCException {
        if (downloadPathname == null) {
            throw new ECCException(2, "No download path set");
        }
        String failing = new Config(Config.BASE_PROPERTIES).getProperty(Config.FAILING_TRANSPORTS);
        for (DeliveryPreference preference : deliveryPreference == null ? new DeliveryPreference[0] : deliveryPreference) {
            for (Transport transport : preference.getDataPortPreference().getTransport()) {
                if (failing != null && transport != null && Arrays.asList(failing.split(",")).contains(transport.name())) {
                    throw new ECCException(4, "Download failed: transport " + transport + " is unreachable");
                }
            }
        }
        if (packages == null) {
            return;
        }
        try {
            Files.createDirectories(downloadPathname.toPath());
        } catch (IOException e) {
            throw new ECCException(4, "Download failed: cannot create " + downloadPathname, e);
        }
        for (UpdatePackage p : packages) {
            if (!p.isDownloadEnabled()) {
                continue;
            }
            Path target = p.getDownloadFilename().toPath();
            try {
                Files.copy(p.source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                try {
                    Files.deleteIfExists(target);
                } catch (IOException ignored) {
                    // the download error below is the one to report
                }
                throw new ECCException(4, "Download failed: " + p.getUpdateId() + " " + p.source.getName(), e);
            }
        }
    }

    private static File repository() throws ECCException {
        String path = new Config(Config.BASE_PROPERTIES).getProperty(Config.UPDATE_REPOSITORY);
        if (path == null || path.trim().isEmpty()) {
            throw new ECCException(1, "No update repository set (" + Config.UPDATE_REPOSITORY + " in "
                    + Config.BASE_PROPERTIES + ")");
        }
        File repository = new File(path.trim());
        if (!repository.isDirectory() || !repository.canRead()) {
            throw new ECCException(1, "Update repository is not a readable folder: " + repository);
        }
        return repository;
    }

    /** The update.properties of that update, or null when it is missing or not visible to this order. */
    private Properties find(File repository, String id, Map<String, Properties> updates) throws ECCException {
        if (updates.containsKey(id)) {
            return updates.get(id);
        }
        Properties update = null;
        File folder = folder(repository, id);
        File file = folder == null ? null : new File(folder, UPDATE_PROPERTIES);
        if (file != null && file.isFile()) {
            update = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                update.load(in);
            } catch (IOException | IllegalArgumentException e) {
                throw new ECCException(1, "Cannot read " + file, e);
            }
            if (!visible(update)) {
                update = null;
            }
        }
        updates.put(id, update);
        return update;
    }

    /** The folder of that update id inside the repository; null for an id that leads outside it. */
    private static File folder(File repository, String id) {
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        try {
            Path root = repository.toPath().toAbsolutePath().normalize();
            Path folder = Path.of(root.toString(), id).normalize();
            return folder.startsWith(root) && !folder.equals(root) ? folder.toFile() : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /** Unrestricted, or restricted and asked for (restrictions may be a comma-separated list). */
    private boolean visible(Properties update) {
        String restriction = update.getProperty("restriction", "").trim();
        if (restriction.isEmpty()) {
            return true;
        }
        if (!includeRestrictedUpdates || restrictedInclusion == null
                || restrictedInclusionRule != RestrictionRule.CONTAINSANY) {
            return false;
        }
        for (String name : restriction.split(",")) {
            if (name.trim().equals(restrictedInclusion.name())) {
                return true;
            }
        }
        return false;
    }

    /** The id of the update that supersedes that one, when it exists and is visible; else null. */
    private String supersededBy(File repository, String id, Map<String, Properties> updates) throws ECCException {
        String next = find(repository, id, updates).getProperty("supersededBy", "").trim();
        next = next.isEmpty() ? next : id.substring(0, id.lastIndexOf('/') + 1) + next;
        if (next.isEmpty() || find(repository, next, updates) == null) {
            return null;
        }
        return next;
    }

    private UpdateIdExpansionDetail detail(File repository, String id, Map<String, Properties> updates)
            throws ECCException {
        Properties update = find(repository, id, updates);
        String version = required(update, "version", id);
        String releaseDate = required(update, "releaseDate", id);
        Calendar released = Calendar.getInstance();
        try {
            released.setTimeInMillis(LocalDateTime.parse(releaseDate, RELEASE_DATE)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            throw new ECCException(1, "Bad releaseDate of update " + id + ": " + releaseDate, e);
        }
        String next = supersededBy(repository, id, updates);
        UpdateReference[] superseding = next == null ? null : new UpdateReference[] { new UpdateReference(shortId(next)) };
        UpdateMetaData metaData = new UpdateMetaData(version, update.getProperty("description", ""), released,
                superseding);
        return new UpdateIdExpansionDetail(shortId(id),
                includeMetaData ? new UpdateMetaData[] { metaData } : new UpdateMetaData[0]);
    }

    /** The id without its class. */
    private static String shortId(String id) {
        return id.substring(id.lastIndexOf('/') + 1);
    }

    private static String required(Properties update, String key, String id) throws ECCException {
        String value = update.getProperty(key, "").trim();
        if (value.isEmpty()) {
            throw new ECCException(1, UPDATE_PROPERTIES + " of update " + id + " has no " + key);
        }
        return value;
    }

    /** The regular files of the update's folder but update.properties, sorted by name. */
    private List<UpdatePackage> packages(File repository, String id) throws ECCException {
        File folder = folder(repository, id);
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().equals(UPDATE_PROPERTIES));
        if (files == null) {
            throw new ECCException(1, "Cannot list update folder " + folder);
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        List<UpdatePackage> list = new ArrayList<>();
        for (File file : files) {
            list.add(new UpdatePackage(this, shortId(id), file));
        }
        return list;
    }
}
