// Stand-in for the ECC update-service client: its settings, a properties file in the root data
// directory. eccBase.properties also names the local update repository that the stand-in serves
// updates from, and holds the appliance's registration id.
package com.ibm.ecc.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class Config {

    /** The settings file of the client. */
    public static final String BASE_PROPERTIES = "eccBase.properties";
    /** Key: absolute path of the local update repository folder. */
    public static final String UPDATE_REPOSITORY = "updateRepository";
    /** Key: the appliance's registration id; absent when it is not registered. */
    public static final String ENTITY_ID = "entityId";
    /** Key: the download transports that fail (comma-separated, e.g. DDPS); none when absent. */
    public static final String FAILING_TRANSPORTS = "failingTransports";

    private File file;
    private final Properties properties = new Properties();

    public static File getRootDataDirectory() {
        return new File(System.getProperty("ecc.rootDataDirectory", "/opt/ibm/servicestation/workspace/ecc"));
    }

    /** The settings of the file of that name in the root data directory, read if it exists. */
    public Config(String fileName) throws ECCException {
        file = new File(getRootDataDirectory(), fileName);
        read();
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Reads the file of that name in the root data directory again; replace drops the values in
     * memory before reading. The stand-in holds no lock: lock, store's keepLocked and unlock do nothing.
     */
    public void load(String fileName, boolean lock, boolean replace) throws ECCException {
        file = new File(getRootDataDirectory(), fileName);
        if (replace) {
            properties.clear();
        }
        read();
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /** Writes the file (creating its folder). */
    public void store(boolean keepLocked) throws ECCException {
        Path target = file.toPath().toAbsolutePath();
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        // written next to the file and moved over it, so that readers never see half a file
        synchronized (Config.class) {
            try {
                Files.createDirectories(target.getParent());
                try (OutputStream out = Files.newOutputStream(temp)) {
                    properties.store(out, null);
                }
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new ECCException(1, "Cannot write " + file, e);
            }
        }
    }

    public void unlock() {
    }

    private void read() throws ECCException {
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new ECCException(1, "Cannot read " + file, e);
        }
    }
}
