/*
 * Checks that hosts saved through a HostDataPersistentStorage come back on a reload from disk,
 * that removing one takes effect, and how a hand-written file with bad entries is read. Before
 * each test, user.home points at a fresh temporary directory, so the storage file is written under
 * it; after each test the property is restored and the files are deleted.
 */
package com.pelravex.system.store;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HostDataPersistentStorageTest {

    /**
     * Read when the test instance is built, before useTemporaryHome changes the property, so
     * restoreHome can put the real value back.
     */
    private final String home = System.getProperty("user.home");
    private Path dir;

    @Before
    public void useTemporaryHome() throws Exception {
        dir = Files.createTempDirectory("hosts");
        System.setProperty("user.home", dir.toString());
    }

    @After
    public void restoreHome() throws Exception {
        System.setProperty("user.home", home);
        // files() lists the paths in reverse order, so each file is deleted before the folder that
        // holds it, and the temporary directory itself goes last.
        for (Path p : files()) p.toFile().delete();
    }

    @Test
    public void savedHostsAreReloadedAndRemoved() throws Exception {
        // The shared instance fixed its path when loaded; a new one takes the temporary home.
        PersistentStorage<HostData> store = new HostDataPersistentStorage();
        // With no file written yet, load(false) must throw StorageException; returning anything
        // fails the test.
        try {
            store.load(false);
            fail("no file yet");
        } catch (StorageException expected) {
        }
        HostData alpha = new HostData("alpha", 7373), beta = new HostData("beta", 7000);
        store.save(alpha);
        store.save(beta);
        // Saving alpha a second time adds no second entry and does not move it: the reload still
        // gives alpha, then beta.
        store.save(alpha);
        // A fresh instance is used so the list comes from the file on disk, not from the instance
        // that did the saving.
        assertEquals(Arrays.asList(alpha, beta), new HostDataPersistentStorage().load(false));

        store.remove(alpha);
        assertEquals(Collections.singletonList(beta), new HostDataPersistentStorage().load(false));

        // An entry without a hostname is skipped; a port that is no number becomes 7373.
        File xml = files().get(0).toFile();
        // The file is taken as the first entry of the reverse-sorted walk. That is the greatest
        // path under the temporary home, which the test expects to be the storage file.
        Files.write(xml.toPath(), ("<Hosts><Host><Hostname>gamma</Hostname><Port>x</Port></Host>"
                + "<Host><Port>1</Port></Host></Hosts>").getBytes("UTF-8"));
        assertEquals(Collections.singletonList(new HostData("gamma", 7373)), store.load(true));
    }

    private List<Path> files() throws Exception {
        return Files.walk(dir).sorted(Collections.reverseOrder()).collect(Collectors.toList());
    }
}
