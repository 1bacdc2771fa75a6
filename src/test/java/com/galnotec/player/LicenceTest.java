/*
 * Opens content written by ContentWriter in a Player and checks how the licence type, the tryout
 * flag and the build id change a start. It reads three things: how long the start takes, two
 * corner pixels that show the overlay, and standard output. In that output, "showDocument: " marks
 * an error page being opened, and a hex run in quoted parentheses is a report that the test
 * decodes into Properties. Each Player opens its own page, so each is closed after its check.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import authoring.ContentWriter;

/** The licence and tryout checks, through the real Core and display. */
public class LicenceTest {

    /**
     * Colour of the main scene. No assertion checks it; it is only written into the content.
     */
    private static final int MAIN = 0x336699;

    /**
     * Builds a 320 by 240 main scene that holds one 10 by 10 child scene at its top left. It then
     * sets the three licence fields that toBytes writes into the header. The bypass and logo flags
     * stay false unless a test sets them.
     */
    private static ContentWriter content(int licenceType, String buildId, boolean tryout) {
        final ContentWriter w = new ContentWriter();
        w.scene(320, 240, MAIN, 0, false).add(w.scene(10, 10, 0, 0, false).area(0, 0, 10, 10));
        w.licenceType = licenceType;
        w.buildId = buildId;
        w.tryout = tryout;
        return w;
    }

    /**
     * True only when the bottom-right corner of the 320 by 240 stage shows a black pixel with a
     * white pixel one step inside it. Any other pair, such as the main colour at both points,
     * counts as no overlay.
     */
    private static boolean overlay(Player player) throws Exception {
        return player.shown(317, 237) == 0x000000 && player.shown(316, 236) == 0xFFFFFF;
    }

    /** Milliseconds from the page's opening to the first frames. */
    private static long startTime(ContentWriter content) throws Exception {
        // The clock starts before the Player is built, so the time includes writing the files,
        // opening the page and waiting for three frames in started().
        final long start = System.currentTimeMillis();
        final Player player = new Player(content).started();
        try {
            return System.currentTimeMillis() - start;
        }
        finally {
            player.close();
        }
    }

    @Test
    public void tryoutContentIsHeldBackUnlessItsFlagsSayNot() throws Exception {
        // Plain tryout content, licence type 3 with nothing bypassed, must take at least 3000 ms
        // to reach its third frame. Either flag alone must bring that under 2500 ms.
        assertTrue(startTime(content(3, "", true)) >= 3000);
        final ContentWriter bypassed = content(3, "", true), noLogo = content(3, "", true);
        bypassed.bypassSleep = true;
        noLogo.showNoWdLogo = true;
        assertTrue(startTime(bypassed) < 2500);
        assertTrue(startTime(noLogo) < 2500);
    }

    @Test
    public void theOverlayShowsForLicenceType3AndForAnEmptyOrDifferingBuildId() throws Exception {
        // Each row holds the licence type, the content's build id, the page's buildid parameter
        // and whether the overlay is expected. Only the type 2 row with matching ids expects no
        // overlay, so an empty content id still shows it against a non-empty page id.
        final String[][] cases = { { "3", "5000-a", "5000-a", "true" }, { "2", "5000-a", "5000-a", "false" },
                { "2", "5000-a", "5000-b", "true" }, { "2", "", "5000-a", "true" } };
        for (String[] c : cases) {
            final Player player = new Player(content(Integer.parseInt(c[0]), c[1], false), "buildid", c[2]).started();
            try {
                assertEquals("licence type " + c[0] + ", build id '" + c[1] + "', page's '" + c[2] + "'",
                        Boolean.parseBoolean(c[3]), overlay(player));
                // Type 2 rows must print no "showDocument: ", and the type 3 row must print it,
                // whatever the overlay shows.
                assertEquals("only licence type 2 opens no error page", !c[0].equals("2"),
                        player.printed().contains("showDocument: "));
            }
            finally {
                player.close();
            }
        }
    }

    @Test(timeout = 60000)
    public void licenceType1OpensTheErrorPageAndLicenceType0ContentIsRefused() throws Exception {
        final Player licensed = new Player(content(1, "", false)).started();
        try {
            assertTrue(licensed.printed().contains("showDocument: "));
            // Licence type 1 opens the error page yet still builds the wob tree, unlike type 0
            // below.
            assertNotNull(licensed.core.wobs);
        }
        finally {
            licensed.close();
        }
        final Player refused = new Player(content(0, "", true));
        // The refused player is not started, because it never reaches a frame. The loop only
        // waits, for at most 10 s, until the core reports tryout content.
        for (long end = System.currentTimeMillis() + 10000; !refused.core._isTryout();) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Another half second gives the core time to build wobs, if it were going to; they must
        // stay null.
        Thread.sleep(500);
        assertNull(refused.core.wobs);
        // the refused content never plays, yet its player stops
        refused.close();
    }

    @Test
    public void anOutOfRangeBuildIdSometimesReportsToThePagesScript() throws Exception {
        // Matches a quoted run of lowercase hex digits inside parentheses and captures the digits.
        final Pattern hex = Pattern.compile("\\('([0-9a-f]+)'\\)");
        // A report does not come on every start, so up to 60 starts are tried, and the first
        // report found is checked.
        for (int start = 0; start < 60; start++) {
            final Player player = new Player(content(2, "1234-x", false), "buildid", "1234-x").started();
            Thread.sleep(200);
            player.close();
            final Matcher report = hex.matcher(player.printed());
            if (report.find()) {
                final String digits = report.group(1);
                // Two hex digits make one byte, so a 12-digit capture gives 6 bytes, and "3d"
                // gives the byte 0x3D.
                final byte[] bytes = new byte[digits.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
                }
                final Properties properties = new Properties();
                // The decoded bytes are read as a properties file. It must hold exactly three
                // entries, two of which are the build id and the page folder's URL.
                properties.load(new ByteArrayInputStream(bytes));
                assertEquals(3, properties.size());
                assertTrue(properties.containsValue("1234-x"));
                assertTrue(properties.containsValue(player.folder.toURI().toURL().toExternalForm()));
                return;
            }
        }
        throw new AssertionError("no report in 60 starts");
    }

    @Test
    public void aBuildIdInRangeNeverReports() throws Exception {
        for (int start = 0; start < 20; start++) {
            final Player player = new Player(content(2, "5000-x", false), "buildid", "5000-x").started();
            Thread.sleep(200);
            player.close();
            // Twenty starts with the build id "5000-x" must print no "('" at all, so no report in
            // any form.
            assertFalse(player.printed().contains("('"));
        }
    }
}
