/*
 * Drives the app's car media-browse bridge through MainApplicationTest.js, which runs the given
 * JavaScript and Car lines in order and returns the text they produced: what the car client
 * receives and what is emitted to JavaScript. A typical case attaches to the playback service,
 * sets page limits with INIT and feeds the tree with addChildrenToId. It then connects the client
 * and subscribes to ids, and the whole transcript is compared. Pages after the first are addressed
 * as "parent [PAGE] n", where n counts from 0 but the title shown counts from 1.
 */
package com.evlato;

import static com.evlato.MainApplicationTest.js;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.valsafen.evlato.EvlatoAndroidAutoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * AppRunner gives each test a new app process, so INIT's limits are taken anew in every case.
 */
@RunWith(AppRunner.class)
public class AndroidAutoTest {
    private static final String ATTACH = "EvlatoAndroidAuto.attachToPlaybackService()";
    /** The tree takes its limits once per process, so every case inits alike: 25 episodes or 2 seasons a page. */
    private static final String INIT = "EvlatoAndroidAuto.init(25, 2)";
    /**
     * The connecting client's package; another package gets the /NULL/ root, as
     * otherClientsGetTheEmptyRoot shows.
     */
    private static final String CONNECT = "Car.connect(\"com.google.android.projection.gearhead\")";

    /** Episodes from..to as JS hands them to the tree (true) or as the car lists them (false). */
    private static String episodes(int from, int to, boolean js) {
        // A comma goes before every item but the first. For example, episodes(1, 2, false) gives
        // {"id":"ep1","title":"Episode 1"},{"id":"ep2","title":"Episode 2"}.
        StringBuilder list = new StringBuilder();
        for (int i = from; i <= to; i++) {
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"ep").append(i).append("\",\"title\":\"Episode ").append(i)
                    .append(js ? "\",\"subtitle\":null,\"uri\":null,\"extras\":null,\"flag\":2}" : "\"}");
        }
        return list.toString();
    }

    private static String addEpisodes(String id, int from, int to, String extras, boolean concat) {
        // extras is pasted in as a JS object literal and concat as a JS boolean; the page test
        // passes true to add a second batch after the first.
        return "EvlatoAndroidAuto.addChildrenToId(\"" + id + "\", [" + episodes(from, to, true) + "], " + extras + ", " + concat + ")";
    }

    @Test
    public void androidAutoBrowsesTheTreeInPagesOf25() throws Exception {
        // 30 episodes with total 30: the first page holds 25 and a View More item, and page 1
        // holds the remaining 5 with no further link.
        String out = js(ATTACH, INIT, addEpisodes("show1", 1, 30, "{\"total\":30,\"seriesTitle\":\"Show\"}", false), CONNECT,
                "Car.subscribe(\"/\")", "Car.subscribe(\"show1\")", "Car.subscribe(\"show1 [PAGE] 1\")");
        // Subscribing to the root emits curPage 0 with no series data, while each series page
        // emits that page's number.
        assertEquals("Car.connect -> root /\n"
                + "emit TREE_ITEM_SELECTED {\"mode\":\"SELECTED\",\"curPage\":0}\n"
                + "Car.subscribe / -> [{\"id\":\"AA_HOME\",\"title\":\"Home\"},{\"id\":\"AA_LIBRARY\",\"title\":\"My Shows\"},"
                + "{\"id\":\"AA_DOWNLOADS\",\"title\":\"Downloads\"}]\n"
                + "emit TREE_ITEM_SELECTED {\"seriesTitle\":\"Show\",\"pages\":1,\"total\":30,\"mode\":\"SELECTED\",\"curPage\":0}\n"
                + "Car.subscribe show1 -> [" + episodes(1, 25, false)
                + ",{\"id\":\"show1 [PAGE] 1\",\"title\":\"Page 2 | Show\",\"description\":\"View More\"}]\n"
                + "emit TREE_ITEM_SELECTED {\"seriesTitle\":\"Show\",\"pages\":1,\"total\":30,\"mode\":\"SELECTED\",\"curPage\":1}\n"
                + "Car.subscribe show1 [PAGE] 1 -> [" + episodes(26, 30, false) + "]\n", out);
    }

    @Test
    public void aPageNotLoadedYetAsksJsForDataThenLoadsWithoutAskingAgain() throws Exception {
        // The total of 60 is known, but only the first 25 episodes are loaded.
        String extras = "{\"total\":60,\"seriesTitle\":\"Long\"}";
        // Page 1 is subscribed before its episodes exist, so it asks JS for them. JS then appends
        // 26 to 50 and reports the change, and the page is listed without a second request.
        String out = js(ATTACH, INIT, addEpisodes("show3", 1, 25, extras, false), CONNECT, "Car.subscribe(\"show3 [PAGE] 1\")",
                addEpisodes("show3", 26, 50, extras, true), "EvlatoAndroidAuto.childrenHaveChanged(\"show3\", false)");
        // Page 1 of 60 at 25 a page links on to page 2, shown as Page 3.
        assertEquals("Car.connect -> root /\n"
                + "emit TREE_ITEM_SELECTED {\"seriesTitle\":\"Long\",\"pages\":1,\"total\":60,\"mode\":\"NEEDS_DATA\"}\n"
                + "Car.subscribe show3 [PAGE] 1 -> [" + episodes(26, 50, false)
                + ",{\"id\":\"show3 [PAGE] 2\",\"title\":\"Page 3 | Long\",\"description\":\"View More\"}]\n", out);
    }

    @Test
    public void seasonsArePagedByTheSeasonLimit() throws Exception {
        // Three seasons with flag 1, where episodes carry flag 2.
        StringBuilder seasons = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            seasons.append(i == 1 ? "[" : ",").append("{\"id\":\"s").append(i).append("\",\"title\":\"Season ").append(i)
                    .append("\",\"subtitle\":null,\"uri\":null,\"extras\":null,\"flag\":1}");
        }
        String out = js(ATTACH, INIT, "EvlatoAndroidAuto.addChildrenToId(\"series1\", " + seasons
                + "], {\"type\":\"seriesWithSeasons\",\"total\":3,\"seriesTitle\":\"Series\"}, false)", CONNECT, "Car.subscribe(\"series1\")");
        // With the season limit of 2, s1 and s2 are listed with a View More item to page 1, where
        // s3 belongs.
        assertEquals("Car.connect -> root /\n"
                + "emit TREE_ITEM_SELECTED {\"seriesTitle\":\"Series\",\"type\":\"seriesWithSeasons\",\"pages\":0,\"total\":3,"
                + "\"mode\":\"SELECTED\",\"curPage\":0}\n"
                + "Car.subscribe series1 -> [{\"id\":\"s1\",\"title\":\"Season 1\"},{\"id\":\"s2\",\"title\":\"Season 2\"},"
                + "{\"id\":\"series1 [PAGE] 1\",\"title\":\"Page 2 | Series\",\"description\":\"View More\"}]\n", out);
    }

    @Test
    public void removingTheBlankFlagsKeepsTheReloadedChildren() throws Exception {
        // The transcript shows the flag set to false in the extras, while both episodes are still
        // listed.
        String out = js(ATTACH, INIT, addEpisodes("show4", 1, 2, "{\"seriesTitle\":\"Four\"}", false),
                "EvlatoAndroidAuto.removeIntentionallyBlankFlags()", CONNECT, "Car.subscribe(\"show4\")");
        assertEquals("Car.connect -> root /\n"
                + "emit TREE_ITEM_SELECTED {\"seriesTitle\":\"Four\",\"INTENTIONALLY_BLANK\":false,\"mode\":\"SELECTED\",\"curPage\":0}\n"
                + "Car.subscribe show4 -> [" + episodes(1, 2, false) + "]\n", out);
    }

    @Test
    public void aPageOfAnUnknownParentLoadsEmpty() throws Exception {
        // A page of a parent with no data lists nothing and emits nothing.
        assertEquals("Car.connect -> root /\nCar.subscribe show9 [PAGE] 1 -> []\n",
                js(ATTACH, INIT, CONNECT, "Car.subscribe(\"show9 [PAGE] 1\")"));
    }

    @Test
    public void otherClientsGetTheEmptyRoot() throws Exception {
        // A client other than CONNECT's gets the /NULL/ root with nothing under it.
        assertEquals("Car.connect -> root /NULL/\nCar.subscribe /NULL/ -> []\n",
                js(ATTACH, INIT, "Car.connect(\"com.example.other\")", "Car.subscribe(\"/NULL/\")"));
    }

    @Test
    public void aMissingBranchAsksJsForItsData() throws Exception {
        // An unknown id with no data emits NEEDS_DATA with the id as its type.
        assertEquals("Car.connect -> root /\nemit TREE_ITEM_SELECTED {\"type\":\"show2\",\"mode\":\"NEEDS_DATA\"}\n",
                js(ATTACH, INIT, CONNECT, "Car.subscribe(\"show2\")"));
    }

    @Test
    public void loggedOutRootOffersTheLoginEntries() throws Exception {
        // After loggedOutInit the root holds only the two login entries.
        assertEquals("Car.connect -> root /\nCar.subscribe / -> [{\"id\":\"AA_EVLATO\",\"title\":\"Login on the Evlato App\"},"
                        + "{\"id\":\"AA_PLEASE_LOGIN\",\"title\":\" \"}]\n",
                js(ATTACH, INIT, "EvlatoAndroidAuto.loggedOutInit()", CONNECT, "Car.subscribe(\"/\")"));
    }

    @Test
    public void sessionControlsReachJs() throws Exception {
        // No INIT or connect is needed: playing a media id and skipping ahead are each emitted to
        // JS.
        assertEquals("emit EPISODE_SELECTED {\"type\":\"episode\",\"id\":\"ep3\"}\n"
                        + "emit PLAYBACK_EVENT {\"PLAYBACK_EVENT\":\"SKIP_TO_NEXT\"}\n",
                js(ATTACH, "Car.playFromMediaId(\"ep3\")", "Car.skipToNext()"));
    }

    @Test
    public void aMediaButtonBeforeThePlaybackServiceConnectsDoesNotCrashTheService() {
        // Passes as long as nothing throws: the service is created and started with a media-button
        // intent before anything binds to it.
        Robolectric.buildService(EvlatoAndroidAutoService.class, new Intent(Intent.ACTION_MEDIA_BUTTON)).create().startCommand(0, 1);
    }

    @Test
    public void loginWithAmazonEndsCancelledAndLogoutRuns() throws Exception {
        // The login ends in the cancelled error emitted to JS, and logout adds nothing to the
        // transcript.
        assertEquals("emit LoginWithAmazon {\"error\":\"Authorization was cancelled before it could be completed.\"}\n",
                js("RNLoginWithAmazon.login()", "RNLoginWithAmazon.logout()"));
    }
}
