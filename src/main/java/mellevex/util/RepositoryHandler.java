/*
 * Wraps a native repository library behind Java methods that create directories and file
 * locations, resolve resources, report status, list contents, lock resources and read or set time
 * values, each bound to one repository name. Every instance method forwards that name together
 * with its argument to a private native call. Resolved locations are kept in one static cache
 * shared by all instances and repositories, which the location-producing methods read and fill and
 * which removeResource clears per key. The static methods at the end build a short-lived instance
 * per call, so they share the same cache and the same argument checks.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

public class RepositoryHandler {

    /**
     * Static fields and the static block run in textual order, so these three values are read from
     * the environment before the native library is loaded.
     */
    public static final String CACHE = IMEnvBase.getEnv("REPOSITORY_CACHE");
    public static final String DATA = IMEnvBase.getEnv("REPOSITORY_DICOM_DATA");
    public static final String PROCESSED = IMEnvBase.getEnv("REPOSITORY_PROCESSED");

    static {
        // The library path is built from an environment value plus a fixed suffix; if loading
        // fails, class initialization fails and every later use of this class raises
        // NoClassDefFoundError, so no native method can run without this load.
        System.load(IMEnvBase.getEnv("REPOSITORY_HANDLER_HOME")
                + "/lib/RepositoryHandler.so");
    }

    private static final boolean DEBUG = false;
    private final int status = 0;

    // caches resolved locations, keyed by repository + separator + resource
    private static RHCache s_LOCATION_CACHE = new RHCache(500, 60000);
    /**
     * The separator keeps repository and resource apart inside one key, e.g. repository "repoA"
     * and resource "img/1.dcm" give "repoA#@#img/1.dcm".
     */
    private static final String s_LOCATION_SEPARATOR = "#@#";
    private final String m_repository;

    /**
     * A null or empty repository is rejected here, which also makes every static helper below
     * throw RuntimeException for such a name.
     */
    public RepositoryHandler(String p_repository) {
        if ((p_repository == null) || (p_repository.length() == 0)) {
            // A new Exception is created only so its stack trace, turned into text, records where
            // the bad call came from.
            Helper.ERRORLOG("RepositoryHandler", "RepositoryHandler called with "
                    + ((p_repository == null) ? "null" : "empty")
                    + " repository: "
                    + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with "
                    + ((p_repository == null) ? "null" : "empty")
                    + " repository.");
        }
        m_repository = p_repository;
    }

    public int getStatus() {
        return (status);
    }

    /**
     * Returns the directory location from the shared cache when allowed, else from the native
     * call; throws RuntimeException for a null or empty dir.
     */
    public String createDirectory(String p_dir, boolean p_noCache) {
        if ((p_dir == null) || (p_dir.length() == 0)) {
            Helper.ERRORLOG("RepositoryHandler", "RepositoryHandler called with "
                    + ((p_dir == null) ? "null" : "empty") + " dir parameter: "
                    + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with "
                    + ((p_dir == null) ? "null" : "empty") + " parameter.");
        }
        String result;
        if (!p_noCache) {
            // first, try to get the directory location from the cache:
            //
            result = (String) s_LOCATION_CACHE.get(m_repository + s_LOCATION_SEPARATOR + p_dir);
            if (result != null) {
                return result;
            }
            // cold cache, but not for long...
            //
            result = createDirectoryNative(m_repository, p_dir, p_noCache);
            // Null results are never cached, so a failed lookup reaches the native code again on
            // the next call.
            if (result != null) {
                s_LOCATION_CACHE.put(m_repository + s_LOCATION_SEPARATOR + p_dir, result);
            }
        } else {
            // the caller explicitly asks to bypass the cache:
            //
            result = createDirectoryNative(m_repository, p_dir, p_noCache);
        }
        return (result);
    }

    private native String createDirectoryNative(String p_repository,
                                                String p_dir,
                                                boolean p_noCache);

    /**
     * Same cache-then-native flow as createDirectory, keyed by the file name.
     */
    public String createLocation(String p_fileName, boolean p_noCache) {
        if ((p_fileName == null) || (p_fileName.length() == 0)) {
            Helper.ERRORLOG("RepositoryHandler",
                            "RepositoryHandler called with "
                    + ((p_fileName == null) ? "null" : "empty")
                    + " fileName parameter: "
                    + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with "
                    + ((p_fileName == null) ? "null" : "empty") + " parameter.");
        }
        String result;
        if (!p_noCache) {
            result = (String) s_LOCATION_CACHE.get(m_repository + s_LOCATION_SEPARATOR + p_fileName);
            if (result != null) {
                return result;
            }
            // cold cache, but not for long...
            //
            result = createLocationNative(m_repository, p_fileName, p_noCache);
            if (result != null) {
                s_LOCATION_CACHE.put(m_repository + s_LOCATION_SEPARATOR + p_fileName, result);
            }
        } else {
            // the caller explicitly asks to bypass the cache:
            //
            result = createLocationNative(m_repository, p_fileName, p_noCache);
        }
        return (result);
    }

    private native String createLocationNative(String p_repository,
                                               String p_fileName,
                                               boolean p_noCache);

    /**
     * Unlike the other checked methods, a null or empty resource here is logged and answered with
     * null instead of an exception.
     */
    public String getLocation(String resource) {
        if ((resource == null) || (resource.length() == 0)) {
            Helper.ERRORLOG("RepositoryHandler",
                            "RepositoryHandler called with "
                    + ((resource == null) ? "null" : "empty")
                    + " resource parameter: "
                    + Helper.throwable2String(new Exception()));
            return null;
        }
        // check the cache first:
        //
        String result = (String) s_LOCATION_CACHE.get(m_repository + s_LOCATION_SEPARATOR + resource);
        if (result != null) {
            return result;
        }
        // otherwise, go to the repository, then update the cache:
        //
        result = getLocationNative(m_repository, resource);
        if (result != null) {
            s_LOCATION_CACHE.put(m_repository + s_LOCATION_SEPARATOR + resource, result);
        }
        return (result);
    }

    private native String getLocationNative(String p_repository,
                                            String p_resource);

    /**
     * No cache is involved; each call asks the native code for the status of the whole repository.
     */
    public int getRepositoryStatus() {
        return (getRepositoryStatusNative(m_repository));
    }

    private native int getRepositoryStatusNative(String p_repository);

    public int checkResourceStatus(String resource) {
        if ((resource == null) || (resource.length() == 0)) {
            Helper.ERRORLOG("RepositoryHandler",
                            "RepositoryHandler called with "
                    + ((resource == null) ? "null" : "empty")
                    + " resource parameter: "
                    + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with "
                    + ((resource == null) ? "null" : "empty") + " parameter.");
        }
        // Status is always read fresh from the native code; the location cache is neither read nor
        // written here.
        return (checkResourceStatusNative(m_repository, resource));
    }

    private native int checkResourceStatusNative(String p_repository,
                                                 String p_resource);

    public int removeResource(String resource) {
        if ((resource == null) || (resource.length() == 0)) {
            Helper.ERRORLOG("RepositoryHandler",
                            "RepositoryHandler called with "
                    + ((resource == null) ? "null" : "empty")
                    + " resource parameter: "
                    + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with "
                    + ((resource == null) ? "null" : "empty") + " parameter.");
        }
        // before calling the native code,
        // also remove from the cache:
        //
        s_LOCATION_CACHE.invalidate(m_repository + s_LOCATION_SEPARATOR + resource);
        return (removeResourceNative(m_repository, resource));
    }

    private native int removeResourceNative(String p_repository,
                                            String p_resource);

    /**
     * Listing results are never cached; each call goes to the native code.
     */
    public String[] listFiles(boolean p_recursive) {
        return (listFilesNative(m_repository, p_recursive));
    }

    public String[] listDirs(boolean p_recursive) {
        return (listDirsNative(m_repository, p_recursive));
    }

    /**
     * The no-argument form lists only the top level, the same as passing false.
     */
    public String[] listFiles() {
        return (listFilesNative(m_repository, false));
    }

    public String[] listDirs() {
        return (listDirsNative(m_repository, false));
    }

    private native String[] listFilesNative(String p_repository,
                                            boolean p_recursive);

    private native String[] listDirsNative(String p_repository,
                                           boolean p_recursive);

    /**
     * No argument check here: the resource, null included, goes straight to the native call.
     */
    public int[] getTimeProperties(String p_resource) {
        return (getTimePropertiesNative(m_repository, p_resource));
    }

    public void setTimeProperties(String p_resource,
                                  int[] p_props) {
        // A null property array makes the call a no-op; the native setter runs only with an array.
        if (p_props != null) {
            setTimePropertiesNative(m_repository, p_resource, p_props);
        }
    }

    private native int[] getTimePropertiesNative(String p_repository,
                                                 String p_resource);

    private native void setTimePropertiesNative(String p_repository,
                                                String p_resource,
                                                int[] p_props);

    /**
     * Lock and unlock do no argument check and do not touch the location cache; the boolean comes
     * straight from the native code.
     */
    public boolean lockResource(String p_resource) {
        return (lockResourceNative(m_repository, p_resource));
    }

    public boolean unlockResource(String p_resource) {
        return (unlockResourceNative(m_repository, p_resource));
    }

    protected native boolean lockResourceNative(String p_repository,
                                                String p_resource);

    protected native boolean unlockResourceNative(String p_repository,
                                                  String p_resource);

    public String unAge(String resource) {
        if ((resource == null) || (resource.length() == 0)) {
            Helper.ERRORLOG("RepositoryHandler",
                            "RepositoryHandler called with "
                    + ((resource == null) ? "null" : "empty")
                    + " resource parameter: "
                    + Helper.throwable2String(new Exception()));
            throw new RuntimeException("Called with "
                    + ((resource == null) ? "null" : "empty") + " parameter.");
        }
        // call the native code, then update the cache with the new location:
        //
        String result = unAgeNative(m_repository, resource);
        if (result != null) {
            s_LOCATION_CACHE.put(m_repository + s_LOCATION_SEPARATOR + resource, result);
        }
        return (result);
    }

    private native String unAgeNative(String p_repository,
                                      String p_resource);

    ///////////////////////////
    // Static member methods //
    ///////////////////////////
    public static String createDirectory(String p_repository,
                                         String p_dir,
                                         boolean p_noCache) {
        // Each static helper builds a throwaway instance; the cache survives between calls because
        // it is static.
        return (new RepositoryHandler(p_repository).createDirectory(p_dir,
                                                                    p_noCache));
    }

    public static String createLocation(String p_repository, String p_fileName, boolean p_noCache) {
        return (new RepositoryHandler(p_repository).createLocation(p_fileName,
                                                                   p_noCache));
    }

    public static String getLocation(String p_repository, String p_resource) {
        return (new RepositoryHandler(p_repository).getLocation(p_resource));
    }

    public static int getRepositoryStatus(String p_repository) {
        return (new RepositoryHandler(p_repository).getRepositoryStatus());
    }

    public static int checkResourceStatus(String p_repository, String p_resource) {
        return (new RepositoryHandler(p_repository).checkResourceStatus(p_resource));
    }

    public static int removeResource(String p_repository,
                                     String p_resource) {
        return (new RepositoryHandler(p_repository).removeResource(p_resource));
    }

    public static String[] listFiles(String p_repository, boolean p_recursive) {
        return (new RepositoryHandler(p_repository).listFiles(p_recursive));
    }

    public static String[] listDirs(String p_repository, boolean p_recursive) {
        return (new RepositoryHandler(p_repository).listDirs(p_recursive));
    }

    public static String[] listFiles(String p_repository) {
        // Delegates to the two-argument static form with a non-recursive listing.
        return (listFiles(p_repository, false));
    }

    public static String[] listDirs(String p_repository) {
        return (listDirs(p_repository, false));
    }

    public static int[] getTimeProperties(String p_repository,
                                          String p_resource) {
        return (new RepositoryHandler(p_repository).getTimeProperties(p_resource));
    }

    public static void setTimeProperties(String p_repository,
                                         String p_resource,
                                         int[] p_props) {
        // The null check comes before the instance is built, so a null array returns quietly even
        // when the repository name is null or empty, where the constructor would otherwise throw.
        if (p_props != null) {
            new RepositoryHandler(p_repository).setTimeProperties(p_resource,
                                                                  p_props);
        }
    }

    /**
     * Named with a Static suffix, unlike the other static helpers, which share their names with
     * the instance methods.
     */
    public static boolean lockResourceStatic(String p_repository,
                                             String p_resource) {
        return (new RepositoryHandler(p_repository).lockResource(p_resource));
    }

    public static boolean unlockResourceStatic(String p_repository,
                                               String p_resource) {
        return (new RepositoryHandler(p_repository).unlockResource(p_resource));
    }

    public static String unAge(String p_repository, String p_resource) {
        // As with the instance form, a null or empty resource throws RuntimeException, and a
        // non-null result updates the shared cache.
        return (new RepositoryHandler(p_repository).unAge(p_resource));
    }

}
