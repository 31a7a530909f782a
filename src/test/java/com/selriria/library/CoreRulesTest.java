package com.selriria.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.SettingsParser;
import com.selriria.library.xml.StartupDataParser;
import com.selriria.library.xml.SyncDataParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the saved login rests on: what is written to disk reads back the same, and configured. */
public class CoreRulesTest extends AppTest {

    /**
     * A null field stays null after a save and reload, a primitive reads back as written, and a
     * half-written file reads as nothing.
     */
    @Test
    public void savedDataKeepsSpecialCharactersAndLeavesNullsOut() {
        signIn("jane", "secret");
        AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();
        StartupData sd = app.getStartupData();
        // The message holds XML's reserved characters (<, >, & and a double quote), so it only
        // survives if saving escapes them and reading undoes that.
        sd.setAppStartupMessage("Roads <closed> & \"detours\"");
        Parser.saveXml(app, sd);
        assertEquals("Roads <closed> & \"detours\"",
                new StartupDataParser().getStartupDataFromDisk(app, sd.fileName()).getAppStartupMessage());
        // a null dontRun is not written as "null", which would stop the app on its next start
        assertNull(new SyncDataParser().fromDisk(app, "sync." + sd.getUser() + ".xml").getDontRun());
        app.getSettings().setStayLoggedIn(false); // a primitive boolean reads back as written
        Parser.saveXml(app, app.getSettings());
        assertFalse(new SettingsParser().getSettings(app, sd.getUser()).isStayLoggedIn());
        // a file cut short is no saved data, not the part read before the cut
        java.io.File f = app.getFileStreamPath(sd.fileName());
        String xml = Utilities.readFileOrNull(f.getPath());
        // Half the file's length cuts the document mid-way, so its closing tags are gone.
        Utilities.writeStringToFile(f, xml.substring(0, xml.length() / 2));
        assertNull(new StartupDataParser().getStartupDataFromDisk(app, sd.fileName()));
    }

    @Test
    public void configuredNeedsEveryReportTypeOnDisk() {
        signIn("jane", "secret");
        AppOrderApplication app = (AppOrderApplication) RuntimeEnvironment.getApplication();
        SyncData sync = new SyncDataParser().fromDisk(app, "sync." + app.getStartupData().getUser() + ".xml");
        Downloader downloader = new Downloader(app);
        // Right after sign-in, every report type that sync lists has its file on disk.
        assertTrue(downloader.configured(sync));
        // The first listed type is enough: losing any single file must make configured false.
        Long id = sync.getSyncReportTypes().getSyncReportTypes().get(0).getId();
        assertTrue(app.getFileStreamPath(id + ReportType.FILE_SUFFIX).delete());
        assertFalse(downloader.configured(sync));
    }
}
