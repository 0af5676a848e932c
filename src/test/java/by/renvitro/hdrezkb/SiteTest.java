package by.renvitro.hdrezkb;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import sitestub.SiteStandIn;

/** Starts the site stand-in for a test class, and pauses the app's AsyncTasks for each test. */
public abstract class SiteTest {

    protected static SiteStandIn site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = SiteStandIn.start();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Before
    public void pauseTasks() {
        Tasks.pause();
    }
}
