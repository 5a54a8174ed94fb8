/*
 * Tests redirect choices between a database-only device and its child devices. The setup is built
 * from files in a temporary directory (dotcom.conf, per-device local IP lists with host lines, a
 * store state) and from rows in TARGETS and STUDIES. setUp points every directory setting at that
 * directory before readConfig. Tests that change the device setup rewrite dotcom.conf through
 * conf, and the later assertions see the new settings without a second readConfig call.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestDb;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DB-only device db1 below "top", with the child devices core1 (https, its own host line) and
 * core2 (not server-local), both local to clients from 127.0.0.; study S1 is owned by core1 and
 * staged on core1 and core2, and has the order A1.
 */
class RedirectToolboxTest {

  @TempDir
  Path dir;

  /**
   * One client address falls inside the prefix listed in both devices' local IP files, and one
   * falls outside it.
   */
  static final String LOCAL = "127.0.0.5";
  static final String REMOTE = "198.51.100.7";

  @BeforeEach
  void setUp() throws Exception {
    TestDb.setUp();
    System.setProperty("CONF_DIR", dir.toString());
    System.setProperty("DICOM_VAR", dir.toString());
    System.setProperty("REFCOUNT_VAR", dir.toString());
    System.setProperty("HTTP_PORT", "8080");
    System.setProperty("HTTPS_PORT", "8443");
    conf("top.scheduler=false\ndb1.dbOnly=true\ndb1.parent=top\n");
    Files.createDirectories(dir.resolve("devices"));
    // core1's file carries a Host line, which local clients are expected to get as its URL;
    // core2's file marks it as not server-local.
    Files.writeString(dir.resolve("devices/core1_localIPs.cfg"), "# Host: http://core1.local:8080\n127.0.0.\n");
    Files.writeString(dir.resolve("devices/core2_localIPs.cfg"), "# ServerLocal: false\n127.0.0.\n");
    Files.createDirectories(dir.resolve("storestate"));
    Files.writeString(dir.resolve("storestate/S1"), "OwnerDevice=core1\nStagedDevices=core1 core2\nSourceDevice=core2\n");
    // core1 and core2 get the host names used for their remote URLs; top's row carries the parent
    // host that getReferringHost falls back to.
    IMEnv.getDB().createStatement().execute("insert into TARGETS values ('core1','core1.example','C',null,'S'),"
        + "('core2','core2.example','C',null,null),('top','top.example','P','parent.example','S')");
    // S1 has order A1 and S2 has an empty order; the remaining columns make S1 give REDIRECT and
    // S2 NONE in getSchedulerAvailability.
    IMEnv.getDB().createStatement().execute("insert into STUDIES values ('S1','A1','New','Viewed'),('S2','','None','Viewed')");
    RedirectToolbox.readConfig();
  }

  /**
   * Rewrites the whole file: the self and child lines stay fixed, and the given lines replace the
   * earlier extra lines, so each call drops settings such as db1.dbOnly unless it repeats them.
   */
  void conf(String devices) throws Exception {
    Files.writeString(dir.resolve("dotcom.conf"), "self=db1\ncore1.parent=db1\ncore2.parent=db1\n" + devices);
  }

  /**
   * The session has a fixed id and this server's http and https hosts; ip decides whether the
   * client counts as local to a device.
   */
  static IMSession session(String ip, Map<String, String[]> params, Map<String, String> headers) {
    IMSession s = new IMSession("user");
    s.request = TestDb.request(params, headers);
    s.imRequest = new IMRequest(s.request);
    s._sid = "abc";
    s.httpx_host = "http://db1.example:8080";
    s.https_host = "https://db1.example:8443";
    s.regIP = ip;
    return s;
  }

  @Test
  void urlsAndParamsOfDevices() throws Exception {
    IMSession s = session(LOCAL, Map.of("StudyUID", new String[] {"S1"}, "sessionid", new String[] {"x"}), Map.of());
    // The session's own id goes out as ParentSession and its http host as URL-encoded RefererHost,
    // while the incoming sessionid parameter is not passed on.
    assertEquals("ParentSession=abc&RefererHost=http%3A%2F%2Fdb1.example%3A8080&StudyUID=S1", RedirectToolbox.getRedirectParams(s));
    assertTrue(RedirectToolbox.isDbOnly());
    // A local client gets core1's Host line; a remote client gets the TARGETS host name on HTTPS
    // port 8443.
    assertEquals("http://core1.local:8080", RedirectToolbox.getURL("core1", LOCAL, null));
    assertEquals("https://core1.example:8443", RedirectToolbox.getURL("core1", REMOTE, null));
    // With the extra argument true, core2 also gets the HTTPS URL for a remote client.
    assertEquals("https://core2.example:8443", RedirectToolbox.getURL("core2", REMOTE, null, true));
    assertEquals("http://core1.local:8080", RedirectToolbox.getRedirectForOrder(s, "A1"));
    // An unknown order gives an empty string, not null.
    assertEquals("", RedirectToolbox.getRedirectForOrder(s, "none"));
    assertEquals("http://core1.local:8080", RedirectToolbox.getRedirectToOwner(s, "S1", true));
    assertTrue(RedirectToolbox.isRedirectLocalByDefault(s, "core2"));
    assertFalse(RedirectToolbox.isRedirectLocalByDefault(session(REMOTE, Map.of(), Map.of()), "core2"));
    // Once db1 is no longer database-only, core2 stops being a local redirect by default even for
    // a local client, while core1 still is one.
    conf("db1.dbOnly=false\n");
    assertFalse(RedirectToolbox.isRedirectLocalByDefault(s, "core2"));
    assertTrue(RedirectToolbox.isRedirectLocalByDefault(s, "core1"));
  }

  @Test
  void referringHost() throws Exception {
    String[] parent = {"p1"};
    // Without a ParentSession parameter, the Referer header is ignored and the result is empty.
    assertEquals("", RedirectToolbox.getReferringHost(session(LOCAL, Map.of(), Map.of("Referer", "https://up.example/x"))));
    // Only the scheme and host are kept from the Referer; the path and query are dropped.
    assertEquals("https://up.example", RedirectToolbox.getReferringHost(
        session(LOCAL, Map.of("ParentSession", parent), Map.of("Referer", "https://up.example/page?x=1"))));
    // A RefererHost parameter wins over the header and loses its trailing slash, and a bare host
    // name comes back as given; with neither, top's parent host from TARGETS is returned with
    // https.
    assertEquals("http://ref.example:81", RedirectToolbox.getReferringHost(
        session(LOCAL, Map.of("ParentSession", parent, "RefererHost", new String[] {"http://ref.example:81/"}), Map.of())));
    assertEquals("ref.example", RedirectToolbox.getReferringHost(
        session(LOCAL, Map.of("ParentSession", parent, "RefererHost", new String[] {"ref.example"}), Map.of())));
    assertEquals("https://parent.example", RedirectToolbox.getReferringHost(session(LOCAL, Map.of("ParentSession", parent), Map.of())));
  }

  @Test
  void studyGoesToFirstLocalLiveNotForwardingChild() throws Exception {
    IMSession s = session(LOCAL, Map.of(), Map.of());
    // S1 is staged on core1 and core2, and core1, local and listed first, is chosen.
    assertEquals("http://core1.local:8080", RedirectToolbox.getRedirectForStudy(s, "S1"));
    // The core1.down file marks core1 as not live, so core2 is picked, with an http URL on port
    // 8080 built from its TARGETS host.
    Files.createFile(dir.resolve("devices/core1.down"));
    assertEquals("core2", RedirectToolbox.getClosestRedirectHostForStudy(s, "S1"));
    assertEquals("http://core2.example:8080", RedirectToolbox.getRedirectInfoForStudy(s, "S1").getUrl());
    // With true passed, core1 is still returned despite its down marker.
    assertEquals("core1", RedirectToolbox.getClosestRedirectHostForStudy(s, "S1", true));
    assertFalse(RedirectToolbox.isStudyForwardingTo("S1", "core2"));
    // An object file below the hashed study directory whose REFERRER names forward_core2 makes S1
    // count as forwarding to core2 only.
    Path refs = Files.createDirectories(dir.resolve("OBJECTFILE/" + DirHash.getHashed("S1")));
    Files.writeString(refs.resolve("obj1"), "REFERRER=\"forward_core2\"\n");
    assertTrue(RedirectToolbox.isStudyForwardingTo("S1", "core2"));
    assertFalse(RedirectToolbox.isStudyForwardingTo("S1", "core1"));
    // With core1 down and core2 receiving forwards, S1 has no redirect left; an unknown study from
    // a remote client also gives null.
    assertNull(RedirectToolbox.getRedirectForStudy(s, "S1"));
    assertNull(RedirectToolbox.getRedirectForStudy(session(REMOTE, Map.of(), Map.of()), "S9"));
  }

  @Test
  void schedulerAndAttachments() throws Exception {
    IMSession s = session(LOCAL, Map.of(), Map.of());
    // With the scheduler off at top, S1 gives REDIRECT and S2 gives NONE.
    assertEquals(AVAILABILITY.REDIRECT, RedirectToolbox.getSchedulerAvailability("S1"));
    assertEquals(AVAILABILITY.NONE, RedirectToolbox.getSchedulerAvailability("S2"));
    // Attachments of S1 go to its owner core1; S2 has no store state and gets null.
    assertEquals("http://core1.local:8080", RedirectToolbox.getAttachmentRedirect(s, "S1"));
    assertNull(RedirectToolbox.getAttachmentRedirect(s, "S2"));
    // Order attachments follow SourceDevice, which is core2 here. An unknown study, a source that
    // is no known child, and the parent top all throw IMException.
    assertEquals("http://core2.example:8080", RedirectToolbox.getOrderAttachmentRedirect(s, "S1"));
    assertThrows(IMException.class, () -> RedirectToolbox.getOrderAttachmentRedirect(s, "S9"));
    Files.writeString(dir.resolve("storestate/S2"), "SourceDevice=elsewhere\n");
    assertThrows(IMException.class, () -> RedirectToolbox.getOrderAttachmentRedirect(s, "S2"));
    Files.writeString(dir.resolve("storestate/S2"), "SourceDevice=top\n");
    assertThrows(IMException.class, () -> RedirectToolbox.getOrderAttachmentRedirect(s, "S2"));
    // With the scheduler on at top, S1 gives NONE; with it on at db1 instead, S1 gives LOCAL.
    conf("top.scheduler=true\ndb1.dbOnly=true\ndb1.parent=top\n");
    assertEquals(AVAILABILITY.NONE, RedirectToolbox.getSchedulerAvailability("S1"));
    conf("db1.scheduler=true\n");
    assertEquals(AVAILABILITY.LOCAL, RedirectToolbox.getSchedulerAvailability("S1"));
  }
}
