/*
 * Tests enumeration field types against config files in a temporary CONF_DIR. The SQL filter and
 * change-indication cases also run against the test database. Each test makes its own type
 * objects. IMTypeCHGD's mode is static, so the test sets it through each mode in turn and reads it
 * back.
 */
package mellevex.types.enumeration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestDb;
import mellevex.filters.IMFilterSelect;
import mellevex.imsession.IMEnv;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnumerationTypesTest {

  @TempDir
  Path dir;

  @BeforeEach
  void setUp() {
    System.setProperty("CONF_DIR", dir.toString());
  }

  @Test
  void enumBaseFilterAndStrictness() throws Exception {
    IMTypeEnum type = new IMTypeCVTP();
    // The width passed to getFilter is expected back on the select filter.
    assertEquals(7, ((IMFilterSelect) type.getFilter(7)).m_fieldWidth);
    assertEquals("qs_CVTP", type.getInputFocusID("CVTP"));
    assertTrue(type.isStrictEnum("MODA"));
    // Written after the first call, so the second isStrictEnum must read fields.conf afresh rather
    // than repeat the earlier answer.
    Files.writeString(dir.resolve("fields.conf"), "MODA.isStrictEnum=false\n");
    assertFalse(type.isStrictEnum("MODA"));
    assertArrayEquals(new String[] {"DI", "DF", "DRW", "DV", "SI", "SD", "SYN", "WSD"}, type.enumValues(null));
    assertEquals("SYN - Synthetic Image", new IMTypeCVTP().displayText("SYN"));
  }

  @Test
  void brdsStoresShowsAndFiltersOnMariaDB() throws Exception {
    IMTypeBRDS brds = new IMTypeBRDS();
    // Example: "2" and "4A" join to 2_\4A\, and displayFieldText turns that stored form back into
    // 2;4A; an empty filter value adds no clause.
    assertEquals("2_\\4A\\", IMTypeBRDS.cummulate(List.of("2", "4A")));
    assertEquals("2;4A", brds.displayFieldText("2_\\4A\\", "BRDS", null, null));
    assertEquals("", brds.filterSQLClauseAND("BRDS", ""));
    TestDb.setUp();
    Statement st = IMEnv.getDB().createStatement();
    st.execute("create temporary table if not exists BRDSROWS (ID int, BRDS varchar(64))");
    st.execute("delete from BRDSROWS");
    // Each \\\\ in Java becomes \\ in the SQL literal and one backslash in the stored value, so
    // row 1 holds exactly the text cummulate built above.
    st.execute("insert into BRDSROWS values (1, '2_\\\\4A\\\\'), (2, '4_\\\\'), (3, '-_\\\\')");
    // Maps a filter value to the IDs it must keep. 4 keeps row 2 but not row 1's 4A, so one value
    // must not match as a prefix of another. empty keeps row 3 and !empty keeps rows 1 and 2.
    Map<String, List<Integer>> kept = Map.of("4A", List.of(1), "4", List.of(2), "empty", List.of(3), "!empty", List.of(1, 2));
    for (Map.Entry<String, List<Integer>> e : kept.entrySet()) {
      // The clause is appended after where 1=1, so it must bring its own AND.
      ResultSet rs = st.executeQuery("select ID from BRDSROWS where 1=1" + brds.filterSQLClauseAND("BRDS", e.getKey()) + " order by ID");
      List<Integer> ids = new ArrayList<Integer>();
      while (rs.next()) {
        ids.add(rs.getInt(1));
      }
      assertEquals(e.getValue(), ids, e.getKey());
    }
  }

  @Test
  void changedIndicationFollowsMode() throws Exception {
    TestDb.setUp();
    IMEnv.getDB().createStatement().execute(
        "insert into STUDIES values ('N','','New','Viewed'),('C','','Changed','Viewed'),('U','','New','Unviewed')");
    String[] studies = {"N", "C", "U", "missing"};
    // For the studies N, C, U and a missing one: NEWONLY marks only N (New, Viewed), ANYCHANGE
    // adds C (Changed), and U (Unviewed) and the missing study are never marked.
    Map<String, boolean[]> expected = Map.of(IMTypeCHGD.NONE, new boolean[] {false, false, false, false},
        IMTypeCHGD.NEWONLY, new boolean[] {true, false, false, false},
        IMTypeCHGD.ANYCHANGE, new boolean[] {true, true, false, false});
    assertEquals(IMTypeCHGD.NONE, IMTypeCHGD.getChangedPresentation());
    for (Map.Entry<String, boolean[]> e : expected.entrySet()) {
      IMTypeCHGD.setChangedPresentation(e.getKey());
      assertEquals(e.getKey(), IMTypeCHGD.getChangedPresentation());
      for (int i = 0; i < studies.length; i++) {
        assertEquals(e.getValue()[i], IMTypeCHGD.isIndicatedAsChanged(studies[i]), e.getKey() + " " + studies[i]);
      }
    }
    // With statements prepared on the server, each one that the check prepares is closed again.
    String url = IMEnv.getEnv("DB_URL");
    // The test relies on the next getDB call connecting again, with the URL set below.
    IMEnv.getDB().close();
    // The option is appended with & or ? depending on whether the URL already has a query.
    // Server-side prepares without a cache make every prepare and close show in the session
    // counters.
    System.setProperty("DB_URL", url + (url.contains("?") ? "&" : "?") + "useServerPrepStmts=true&cachePrepStmts=false");
    try {
      IMTypeCHGD.isIndicatedAsChanged("N");
      // Prepares count plus and closes count minus, so 0 means each statement the check prepared
      // was closed; this plain select adds to neither counter.
      ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select sum(if(VARIABLE_NAME='COM_STMT_PREPARE', 1, -1)"
          + " * VARIABLE_VALUE) from information_schema.SESSION_STATUS where VARIABLE_NAME in ('COM_STMT_PREPARE', 'COM_STMT_CLOSE')");
      assertTrue(rs.next());
      assertEquals(0, rs.getInt(1));
    } finally {
      // Closing again and restoring the URL gives later tests the normal connection.
      IMEnv.getDB().close();
      System.setProperty("DB_URL", url);
    }
  }

  @Test
  void modalityInputInItsThreeForms() throws Exception {
    IMTypeMODA moda = new IMTypeMODA();
    // A single value gives a hidden qo_ field with the old value and a qe_ select with that option
    // selected. EmptyInit drops the hidden field, and the multi-valued CT\MR comes back as plain
    // text CT;MR rather than an input.
    String select = moda.inputField("MODA", "CT", new Properties(), null, false, null);
    assertTrue(select.startsWith("\n<INPUT type=hidden name='qo_MODA' value='CT'>\n<SELECT name='qe_MODA' id='qs_MODA'>"), select);
    assertTrue(select.contains("<OPTION value='CT' SELECTED>CT</OPTION>"), select);
    Properties emptyInit = new Properties();
    emptyInit.setProperty("EmptyInit", "true");
    assertTrue(moda.inputField("MODA", null, emptyInit, null, false, null).startsWith("<SELECT name='qe_MODA'"));
    assertEquals("CT;MR", moda.inputField("MODA", "CT\\MR", new Properties(), null, false, null));
    // convertNewValue takes the new value from the request's qe_ parameter.
    assertEquals("MR", moda.convertNewValue(TestDb.request(Map.of("qe_MODA", new String[] {"MR"}), Map.of()), "MODA"));
  }
}
