// The start example: runs the app as its host would, against the site stand-in, under
// Robolectric, and prints what the main screen shows. Run it with `mvn test -Dtest=RunApp`.
package sitestub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import by.renvitro.hdrezkb.MainActivityTest;
import by.renvitro.hdrezkb.R;
import by.renvitro.hdrezkb.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        SiteStandIn site = SiteStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mirror", site.host()).commit();

        // The launcher the manifest names, started as the home screen would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Tasks.pause();
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        Tasks.settle();

        System.out.println("Site stand-in at http://" + site.host());
        System.out.println("Categories: " + String.join(", ", MainActivityTest.entries(activity.findViewById(R.id.categories))));
        System.out.println("Years: " + String.join(", ", MainActivityTest.entries(activity.findViewById(R.id.years))));
        ListView list = activity.findViewById(R.id.list);
        System.out.println("Titles:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText()
                    + " (" + ((TextView) row.findViewById(R.id.info)).getText() + ")");
        }
        site.stop();
    }
}
