/*
 * Checks that choosing List View as home sends a fresh Login to the report list and gives the
 * drawer its type, sort and Map rows. It also checks that the list query carries scope, sort and
 * zone as the user picks them. lastList returns the newest logged getXmlList request, or null if
 * there is none.
 */
package com.selriria.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selriria.library.activity.Login;
import com.selriria.library.activity.ReportList;

import org.junit.Test;

/** The rules the navigation jobs rest on: the home-screen switch and the list parameters sent to the server. */
public class NavigationRulesTest extends AppTest {

    String lastList() {
        String last = null;
        for (String r : backend.requests.toArray(new String[0]))
            if (r.contains("report/getXmlList?")) last = r;
        return last;
    }

    @Test
    public void listHomeScreenRoutesAndShowsListDrawer() {
        signIn("jane", "secret");
        host.menu("home");
        // Before the switch, the button home's drawer has no type row.
        assertFalse(host.screenText().contains("Type [Pothole]"));
        host.tap("Settings").tap("List View").back();
        host.start(Login.class);
        assertTrue(host.current() instanceof ReportList);
        host.menu("home");
        String s = host.screenText();
        assertTrue(s, s.contains("Type [Pothole]") && s.contains("Sort [Nearby]") && s.contains("Map") && !s.contains("\nList\n"));
    }

    @Test
    public void listRequestCarriesScopeSortAndZone() {
        signIn("jane", "secret");
        host.tap("Open");
        String q = lastList();
        // The defaults send scope 0 and no sort parameter.
        assertTrue(q, q.contains("reportTypeId=10") && q.contains("&scope=0") && !q.contains("&sort="));
        host.back().tap("My Open").tap("All Open").tap("Nearby").tap("Oldest").tap("Open");
        q = lastList();
        assertTrue(q, q.contains("&scope=1") && q.contains("&sort=Oldest"));
        host.back().tap("Pothole").tap("Graffiti").tap("North").tap("South").tap("Open");
        q = lastList();
        // Graffiti, type 12, filters by zone, so its query sends a zone and no scope.
        assertTrue(q, q.contains("reportTypeId=12") && q.contains("&zone=South") && !q.contains("&scope="));
    }
}
