package hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The deep link job: a link to the app's scheme opens HiveDeeplinkActivity, which starts the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class HiveDeeplinkActivityTest {
    /** The game's launcher activity. */
    public static class GameActivity extends Activity {
    }

    @Test
    public void deepLinkStartsTheLauncherActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName game = new ComponentName(app, GameActivity.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The deep-link activity looks for the app's MAIN/LAUNCHER activity, so GameActivity is
        // registered with that filter.
        packageManager.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(game, launcher);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPackageName() + "://promotion"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filter must route the link to HiveDeeplinkActivity.
        assertEquals(HiveDeeplinkActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // Only create() runs. The launcher start and finish() must therefore happen in onCreate.
        Activity activity = Robolectric.buildActivity(HiveDeeplinkActivity.class, link).create().get();
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}
