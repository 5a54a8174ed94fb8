package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMNetScript;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *  RedirectToolbox. All the calculations for redirections are done here.
 * This is a class with static methods.
 *
 */
public class RedirectToolbox {
    protected final static boolean DEBUG = false;
    protected static void DEBUG(String msg) {
        if (DEBUG) {
            RedirectToolbox.m_logger.debug(msg);
        }
    }

    protected static Syslog m_logger = new Syslog("RedirectToolbox",
            0, IMEnvBase.getEnv("LOG_FACILITY"));

    static Properties configs = null;

    static Properties hosts = null;

    static Properties dbHosts = null;

    static Properties locals = null;

    /**
     * The port suffixes of HTTP_PORT and HTTPS_PORT, "" for the default ports.
     */
    static String suffix = "";

    static String httpsSuffix = "";

    static {
        // Fills the device maps when the class loads, so getURL and the locality checks can read
        // them on first use.
        readConfig();
    }

    static final HashSet<String> PARENT_SESSION_PARAM_NAMES = new HashSet<String>(
            Arrays.asList("ParentSession"));

    /**
     * Returns the shared set itself, so a change made by a caller affects every user.
     */
    public static Set<String> getParentSessionParamNames() {
        return PARENT_SESSION_PARAM_NAMES;
    }

    /**
     * ParentSession is left out because it is appended from the session id. sessionid and r_setc
     * are never passed on.
     */
    static final HashSet<String> REDIRECT_EXCEPT_PARAM_NAMES = new HashSet<String>(
            Arrays.asList("sessionid", "ParentSession", "r_setc"));


    /**
     * Builds the query string without a leading '&'. With sid "abc", no RefererHost and other
     * params "x=1" the result is "ParentSession=abc&RefererHost=<host>&x=1". With nothing to add
     * it is "".
     */
    public static String getRedirectParams(IMSession s) {
        String otherParams = null;
        boolean haveRefererHost = false;
        // The wrapped request is preferred. The servlet request is used only when there is none.
        if ( s.imRequest==null ) {
            otherParams = Helper.passParamsExcept(s.request,
                REDIRECT_EXCEPT_PARAM_NAMES);
            haveRefererHost = s.request.getParameter("RefererHost") != null;
        }
        else {
            otherParams = Helper.passParamsExcept(s.imRequest,
                REDIRECT_EXCEPT_PARAM_NAMES);
            haveRefererHost = s.imRequest.getVal("RefererHost") != null;
        }
        StringBuilder sb = new StringBuilder(256);
        if (s._sid != null) {
            sb.append("&ParentSession=").append(s._sid);
        }
        // An incoming RefererHost already travels in otherParams, so it is only added when absent.
        if (!haveRefererHost) {
            sb.append("&RefererHost=").append(getThisHostEnc(s));
        }
        if (!"".equals(otherParams)) {
            sb.append("&").append(otherParams);
        }
        return (sb.length() > 0) ? sb.substring(1) : "";

    }

    /**
     * All four maps are replaced with empty ones first and then filled device by device. Any error
     * stops loading and is only logged when DEBUG is on, leaving the devices read so far.
     */
    public static synchronized void readConfig() {
        try {
            // get info from DICOM_VAR/devices/*.cfg
            configs = new Properties();
            hosts = new Properties();
            dbHosts = new Properties();
            locals = new Properties();
            suffix = "";
            httpsSuffix = "";

            int httpsPort = 0;
            try {
                httpsPort = Integer.parseInt(IMEnvBase.getEnv("HTTPS_PORT"));
            } catch (Throwable ex) {
                // Bad or no HTTPS_PORT: ignore, the default will be used
            }
            // A suffix is added only for a non-default port. HTTPS_PORT=8443 gives ":8443", while
            // 443, unset or unparsable gives "".
            if (httpsPort>0 && httpsPort!=443) {
                httpsSuffix = ":" + httpsPort;
            }
            
            int httpPort = 0;
            try {
                httpPort = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"));
            } catch (Throwable ex) {
            }
            if (httpPort > 0 && httpPort != 80) {
                suffix = ":" + httpPort;
            }

            try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                    "select ID, HOSTNAME from " + IMEnvBase.getEnv("TARGETTBL")
                    + " where TYPE='C'")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String id = rs.getString("ID");
                    String hostname = rs.getString("HOSTNAME");
                    DEBUG("readConfig: id=" + id + ", hostname=" + hostname);
                    // The plain http URL is the default. A "# Host:" line in the device file replaces
                    // it.
                    hosts.setProperty(id, "http://" + hostname + suffix);
                    String prot = DicomToolbox.getDefaultRedirProtocol(id);
                    // dbHosts takes the port suffix that matches the device's redirect protocol.
                    String protSuffix = "https".equals(prot) ? httpsSuffix : suffix;
                    dbHosts.setProperty(id, prot + "://" + hostname + protSuffix);
                    // The device file is optional. Its whole text is stored in configs and is what
                    // LocalIp.isLocalCore checks the client address against.
                    String fileText = Helper.readTextFile(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + id + "_localIPs.cfg");
                    if (fileText != null) {
                        configs.setProperty(id, fileText);
                        StringTokenizer st = new StringTokenizer(fileText, "\n");
                        while (st.hasMoreTokens()) {
                            String line = st.nextToken().trim();
                            if (line.startsWith("# Host:")) {
                                // Skips the 7-character "# Host:" and one more character, so "# Host:
                                // a.b" gives "a.b". A later matching line overrides an earlier one.
                                String host = line.substring(8).trim();
                                hosts.setProperty(id, host);
                           }
                          if (line.startsWith("# ServerLocal:")) {
                                // "# ServerLocal:" is exactly 14 characters, so everything after the
                                // colon is kept.
                                String local = line.substring(14).trim();
                                locals.setProperty(id, local);
                            }
                        }
                    }
                }
            }

        } catch (Throwable ex) {
            DEBUG(Helper.throwable2String(ex));
        }
    }

    /**
     *  URL-encoded host name of the session's request.
     */
    public static String getThisHostEnc(IMSession s) {
        return Helper.URLEncode(s.httpx_host);
    }

    /**
     * This method is for building Referring HOST info
     */
    public static String getReferringHost(IMSession s) throws IMException,
            SQLException {
        String referHost;
        // Only remote sessions have a referring host. Local ones get "".
        if (s.isSessionRemote()){
            // The lookup order is the RefererHost parameter, then the Referer header in both
            // spellings.
            referHost = s.imRequest.getVal("RefererHost");
            if (referHost == null) {
                referHost = s.request.getHeader("Referer");
            }
            if(referHost == null) {
                referHost = s.request.getHeader("referer");
            }
            if (null != referHost){
                // A bare host name, without "scheme://", is returned as it is.
                String[] parts = referHost.split("/");
                if (parts.length > 2) {
                    referHost = parts[0] + "//" + parts[2];
                }
                Syslog.debugLog("RedirectToolbox", "getReferringHost("
                        + s._sid+") returns " + referHost);
                return referHost;
            }
            // Falls back to the first TYPE='P' target. PROTOCOL "S" means https.
            try (PreparedStatement pStmt = IMEnv.getDB().prepareStatement(
                    "select HOST, PROTOCOL from "
                    + IMEnvBase.getEnv("TARGETTBL") + " where TYPE='P'")) {
                ResultSet rs = pStmt.executeQuery();
                String host;
                boolean https;
                if (rs.next()) {
                    host = rs.getString("HOST");
                    https = "S".equals(rs.getString("PROTOCOL"));
                    rs.close();
                    return (https ? "https://" : "http://") + host;
                } else {
                    rs.close();
                    return "";
                }
            }
        } else {
            return "";
        }
    }

    /**
     * @return   true, if the self-device is DB-only
     */
    public static boolean isDbOnly() throws IMException {
        return DotcomConfig.selfDevice().isDbOnly();
    }

    public static String getRedirectForOrder(IMSession s, String accNum) {
        try {
            String device = Dotcom.getSaveDeviceForOrder(accNum);
            if (device!=null) {
                return getURL(device, s.regIP, null);
            } else {
                return "";
            }
        }
        catch(IMException e) {
            // A lookup failure gives "", the same as having no save device.
            return "";
        }
    }
     // Get Study owner information and redirect to the corresponding owner
    public static String getRedirectToOwner(IMSession s, String studyUID, boolean childOnly) throws IMException{
        StoreState ss = new StoreState(studyUID);
        ss.load();
        String owner = ss.getOwnerDevice();
        if (owner == null) {
            return null;
        }
        // With childOnly false any owner is used. Otherwise the owner must be a child of this
        // device.
        if (!childOnly || DotcomConfig.selfDevice().isChild(owner)) {
            return getURL(owner, s.regIP, null);
        } else {
            return null;
        }
    }

    // Get redirection addresses for study from order attachment
    public static String getRedirectForStudy(IMSession s, String studyUID) throws IMException {
        return getRedirectForStudy(s, studyUID, false);
    }

    // Get redirection addresses for study from order attachment and region
    public static String getRedirectForStudy(IMSession s, String studyUID, boolean safe) throws IMException {
        // Only DB-only devices redirect. Others get null.
        if (DotcomConfig.selfDevice().isDbOnly()) {
            return getClosestRedirectForStudy(s, studyUID, safe);
        }
        return null;
    }

    // Get redirection info for study from order attachment and region
    public static RedirectInfo getRedirectInfoForStudy(IMSession s, String studyUID)
            throws IMException {
        if (DotcomConfig.selfDevice().isDbOnly()) {
            return getClosestRedirectInfoForStudy(s, studyUID);
        }
        return null;
    }

    // Get redirection url for study from order attachment and region
    public static String getClosestRedirectForStudy(IMSession s, String studyUID)
            throws IMException {
        return getClosestRedirectForStudy(s, studyUID, false);
    }

    // Get redirection url for study from order attachment and region
    public static String getClosestRedirectForStudy(IMSession s, String studyUID,
            boolean safe) throws IMException {
        RedirectInfo info = getClosestRedirectInfoForStudy(s, studyUID, safe);
        return info == null ? null : info.getUrl();
    }

    // Get redirection server and url for study from order attachment and region
    public static RedirectInfo getClosestRedirectInfoForStudy(IMSession s,
            String studyUID) throws IMException {
        return getClosestRedirectInfoForStudy(s, studyUID, false);
    }

    // Get redirection server and url for study from order attachment and region
    public static RedirectInfo getClosestRedirectInfoForStudy(IMSession s,
            String studyUID, boolean safe) throws IMException {
        String server = getClosestRedirectHostForStudy(s, studyUID);
        if (server == null) {
            return null;
        }
        // Switches to https only when asked and the request came in on the https host.
        String url = getURL(server, s.regIP, studyUID, safe && s.httpx_host.equals(s.https_host));
        return new RedirectInfo(server, url);
    }

    // Get redirection server for study from order attachment and region
    public static String getClosestRedirectHostForStudy(IMSession s, String studyUID)
            throws IMException {
        // On DB-only devices override is false, so the locality, forwarding and down checks apply.
        return getClosestRedirectHostForStudy(s, studyUID, !DotcomConfig.selfDevice().isDbOnly());
    }

    /**
     * Whether the peer device is marked as down.
     */
    public static boolean isDown(String persistent) {
        return IMNetScript.isPeerDown(persistent);
    }

    // Get redirection server for study from order attachment and region
    public static String getClosestRedirectHostForStudy(IMSession s, String studyUID, boolean override) throws IMException {
        StoreState ss = new StoreState(studyUID);
        ss.load();
        // Missing attributes read as the literal "NULL", which is what isChild gets for a study
        // without an owner.
        String owner = ss.getAttribute("OwnerDevice", "NULL");
        String staged = ss.getAttribute("StagedDevices", "NULL");
        DotcomDevice self = DotcomConfig.selfDevice();
        if (self == null) {
            throw new IMException("The dotcom configuration file does not contain information on current device");
        }
        // Only child devices of this device are redirection targets
        if (self.isChild(owner)) {
            // override skips the locality, forwarding and down checks
            if (override || (LocalIp.isLocalCore(s.regIP, configs.getProperty(owner))
                    && !isStudyForwardingTo(studyUID, owner)
                    && !isDown(owner)))
                return owner;
        }

        if (!"NULL".equals(staged)) {
            // The staged device list is split on whitespace. Only the owner is tried before it,
            // and the first child that passes wins.
            StringTokenizer st = new StringTokenizer(staged);
            while (st.hasMoreTokens()) {
                String next = st.nextToken();
                if (self.isChild(next)) {
                    if (override || (LocalIp.isLocalCore(s.regIP, configs.getProperty(next))
                            && !isStudyForwardingTo(studyUID, next)
                            && !isDown(next))
                        ) {
                        return next;
                    }
                }
            }
        }
        return null;
    }

    // Get the source device for order attachment
    public static String getOrderAttachmentRedirect(IMSession s, String studyUID)
            throws IMException {
        StoreState ss = new StoreState(studyUID);
        ss.load();
        String source = ss.getAttribute("SourceDevice");
        if (source == null) {
            throw new IMException("Pre-existing order");
        }
        // Nothing to redirect when this device is itself the source.
        if (DotcomConfig.selfId().equals(source)) {
            return null;
        }
        if( DotcomConfig.getConfig().getDevice(source) == null ) {
            throw new IMException("Device "+ source+ " not found in hierarchy");
        }
        // Redirects to the next server on the path towards the source, which must not be this
        // device's parent.
        String serverName = DotcomConfig.getConfig().getServerNameTowards(source);
        if (DotcomConfig.selfDevice().isParent(serverName)) {
            throw new IMException(source + " is higher in the hierarchy - redirection is not supported");
        }
        return getURL(serverName, s.regIP, studyUID);
    }

    /**
     *  Check if storage scheduler is available on device or if we know
     * where to redirect there to process scheduling with apropriate order.
     *
     * @param   studyUID unique identifier of a study in the repository
     * @return   LOCAL - the server has scheduling functionality
     *           REDIRECT- some other core will be able to schedule it
     *           NONE - scheduling won't work at all
     */
    public static AVAILABILITY getSchedulerAvailability(String studyUID) throws IMException, SQLException {
        DotcomDevice self = DotcomConfig.selfDevice();
        // A local scheduler wins. Otherwise only a DB-only device with no scheduler above it can
        // redirect.
        if (self.hasScheduler()) {
            return AVAILABILITY.LOCAL;
        }
        if (!self.isDbOnly()) {
            return AVAILABILITY.NONE;
        }
        // A scheduler above this device: no redirection
        if (DotcomConfig.getConfig().hasSchedulerAbove()) {
            return AVAILABILITY.NONE;
        }

        // Redirect only if the study has an order number
        String order = null;
        try (PreparedStatement pStmt = IMEnv.getDB().prepareStatement(
                "select ORDERNUM from " + IMEnvBase.getEnv("STUDYTBL")
                + " where STYIUID=?")) {
            pStmt.setString(1, studyUID);
            ResultSet rs = pStmt.executeQuery();
            if (rs.next()) {
                order = rs.getString("ORDERNUM");
            }
            rs.close();
        }
        // An empty order number counts as no order.
        if (order == null || "".equals(order)) {
            return AVAILABILITY.NONE;
        } else {
            return AVAILABILITY.REDIRECT;
        }
    }

    /**
     *  Get redirection URL for attachment
     *
     * @return   redirect URL
     */
    public static String getAttachmentRedirect(IMSession s, String studyUID) throws IMException, SQLException {
        if (getSchedulerAvailability(studyUID) != AVAILABILITY.REDIRECT){
            return null;
        }
        return getClosestRedirectForStudy(s, studyUID);
    }

    static public boolean isStudyForwardingTo(String uid, String server){
        // The study's references may sit in a plain directory, a hashed directory, or both.
        String STUDYVAR = IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/";
        String candidate = STUDYVAR + uid;
        if (!(new File(candidate)).exists()) {
            candidate = "";
        }
        String candidate1 = STUDYVAR + DirHash.getHashed(uid);
        String candidate2 = (new File(candidate1)).exists()?candidate1:"";
        // With no hashed directory the search uses the plain one alone. With neither, the answer
        // is false.
        if (candidate2.length()==0){
            // Neither the plain nor the hashed reference directory exists
            if (candidate.length()>0)
                candidate2 = "";
            else {
                Helper.DEBUG("RedirectionToolbox",
                     "isStudyForwardingTo: Warning! Reference directory in OBJECTFILE not found!");
                return false;
            }
        }
        List<String> list = new ArrayList<String>();
        list.add("grep");
        list.add("-r");
        list.add("-e");
        // Matches a REFERRER line forwarding to this server or an autoforward line.
        list.add("\"^REFERRER=\\\"forward_"+server+"\\\"\"");
        list.add("-e");
        list.add("\"^REFERRER=\\\"autoforward\\\"\"");
        if (candidate.length()>0) {
            list.add(candidate);
        }
        if (candidate2.length()>0) {
            list.add(candidate2);
        }
        RunCommandResult result = Helper.runCommandEx(list.toArray(new String[0]), null);
        // grep exits 0 on a match, 1 on none, and above 1 on error. Only exit 1 means "not
        // forwarding", so an error counts as forwarding.
        if (result.getExitCode()>1){
            Helper.DEBUG("RedirectionToolbox",
                     "isStudyForwardingTo: Warning! Grepping failed ("+result.getExitCode()+"): "+result.getError());
        }
        return result.getExitCode()!=1;
    }

    // Get redirection URL for a device
    public static String getURL(String persistent, String regIP, String studyUID) {
        return getURL(persistent, regIP, studyUID, false);
    }

    // Get redirection URL for a device, optionally switching it to https
    public static String getURL(String persistent, String regIP, String studyUID,
        boolean preserveHttps)
    {
        Helper.DEBUG("RedirectToolbox.getURL", "called with host="+persistent+" regIP="+regIP+" study="+studyUID);
        if (persistent == null) {
            return null;
        }
        // The forwarding check applies only if we work with a study
        boolean isLocal = LocalIp.isLocalCore(regIP, configs.getProperty(persistent))
                  && !(studyUID!=null && isStudyForwardingTo(studyUID, persistent));

        // The hosts URL is the default. A DB-only device redirecting to a non-local target uses
        // dbHosts, which carries the redirect protocol. If the self device cannot be read, the
        // hosts URL stays.
        String result = hosts.getProperty(persistent);
        try {
            if (!isLocal && DotcomConfig.selfDevice().isDbOnly()) {
                 result = dbHosts.getProperty(persistent);
             }
        } catch (IMException x) {
             Helper.DEBUG("RedirectToolbox.getURL", Helper.throwable2String(x));
        }
        DEBUG("getURL: host=" + persistent + " URL=" + result);
        if (result == null) {
            DEBUG(Helper.props2String(hosts));
        }
        if (preserveHttps && result != null && result.toLowerCase().startsWith("http:")) {
            result = "https"+result.substring(4);
            // A non-default HTTP port at the end gives way to the HTTPS one.
            if (suffix.length() > 0 && result.endsWith(suffix)) {
                result = result.substring(0, result.length() - suffix.length()) + httpsSuffix;
            }
        }
        return result;
    }

   /**
    *  Check: is device devId expected to redirect
    * and be accessible from this device.
    *  If it's DB-only, - the reply depends on ip info
    *  Otherwise, check the ServerLocal configuration of the device
    */
    public static boolean isRedirectLocalByDefault(IMSession s, String devId) throws IMException {
        if (devId == null) {
            // No device counts as local.
            return true;
        }
        if (isDbOnly()) {
            return LocalIp.isLocalCore(s.regIP, configs.getProperty(devId));
        } else {
            // Only an explicit "ServerLocal: false" makes the device non-local. A missing setting
            // means local.
            return !"false".equals(locals.getProperty(devId));
        }
    }
}
