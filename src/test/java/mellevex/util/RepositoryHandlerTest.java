/*
 * Tests file repository handling in a temporary directory, through instance methods and their
 * static forms that take the repository path. The tests cover status checks, creating directories
 * and file locations, flat and recursive listings, time properties, locking and cached locations.
 * Expected paths are compared as strings joined with a slash.
 */
package mellevex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryHandlerTest {

    @TempDir
    Path repo;

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    void createFindListTimeLockAndUnAge() throws Exception {
        RepositoryHandler rh = new RepositoryHandler(repo.toString());
        // Status 0 means the repository exists; a missing one gives nonzero.
        assertEquals(0, rh.getRepositoryStatus());
        assertNotEquals(0, RepositoryHandler.getRepositoryStatus(repo + "/missing"));
        // Creating d/e also creates d, as the recursive listing below shows, and the full path
        // comes back.
        assertEquals(repo + "/d/e", rh.createDirectory("d/e", false));
        assertTrue(Files.isDirectory(repo.resolve("d/e")));
        // createLocation only returns a path; the test writes the files, and the write into sub
        // needs that directory to exist by then.
        String top = rh.createLocation("a.txt", false);
        String loc = RepositoryHandler.createLocation(repo.toString(), "sub/b.txt", false);
        assertEquals(repo + "/sub/b.txt", loc);
        Files.writeString(Path.of(top), "a");
        Files.writeString(Path.of(loc), "b");
        assertEquals(loc, RepositoryHandler.getLocation(repo.toString(), "sub/b.txt"));
        assertEquals(0, rh.checkResourceStatus("sub/b.txt"));
        // Without the flag only top-level entries are listed; with true, nested ones appear as
        // paths relative to the repository.
        assertEquals(set("a.txt"), set(rh.listFiles()));
        assertEquals(set("a.txt", "sub/b.txt"), set(rh.listFiles(true)));
        assertEquals(set("d", "sub"), set(rh.listDirs()));
        assertEquals(set("d", "d/e", "sub"), set(rh.listDirs(true)));

        // unAge returns the location and raises the second time value above the old 2000000; a
        // resource without a file gives null.
        rh.setTimeProperties("sub/b.txt", new int[] {1000000, 2000000});
        assertArrayEquals(new int[] {1000000, 2000000}, rh.getTimeProperties("sub/b.txt"));
        assertEquals(loc, rh.unAge("sub/b.txt"));
        assertTrue(rh.getTimeProperties("sub/b.txt")[1] > 2000000);
        assertNull(rh.unAge("nothing.txt"));

        // A held lock makes a second attempt fail, even through the static form; after unlock it
        // can be taken again.
        assertTrue(rh.lockResource("sub/b.txt"));
        assertFalse(RepositoryHandler.lockResourceStatic(repo.toString(), "sub/b.txt"));
        assertTrue(rh.unlockResource("sub/b.txt"));
        assertTrue(rh.lockResource("sub/b.txt"));
        assertTrue(rh.unlockResource("sub/b.txt"));
    }

    @Test
    void locationStaysCachedUntilRemoveResource() throws Exception {
        RepositoryHandler rh = new RepositoryHandler(repo.toString());
        String loc = rh.createLocation("c.txt", false);
        Files.writeString(Path.of(loc), "c");
        // After the file is deleted behind the handler, the status check sees it gone, yet
        // getLocation still returns the cached path until removeResource drops it.
        Files.delete(Path.of(loc));
        assertNotEquals(0, rh.checkResourceStatus("c.txt"));
        assertEquals(loc, rh.getLocation("c.txt"));
        rh.removeResource("c.txt");
        assertNull(rh.getLocation("c.txt"));
    }

    @Test
    void nullOrEmptyRepositoryOrResourceIsRejected() {
        // A null or empty repository or resource name throws RuntimeException, except in
        // getLocation, which returns null for an empty name.
        String r = repo.toString();
        assertThrows(RuntimeException.class, () -> new RepositoryHandler(null));
        assertThrows(RuntimeException.class, () -> RepositoryHandler.createDirectory("", "d", false));
        RepositoryHandler rh = new RepositoryHandler(r);
        assertThrows(RuntimeException.class, () -> rh.createDirectory(null, false));
        assertThrows(RuntimeException.class, () -> rh.createLocation("", false));
        assertThrows(RuntimeException.class, () -> rh.checkResourceStatus(null));
        assertThrows(RuntimeException.class, () -> rh.removeResource(""));
        assertThrows(RuntimeException.class, () -> rh.unAge(null));
        assertNull(rh.getLocation(""));
    }
}
