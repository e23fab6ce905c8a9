/*
 * Runs as a pass-through screen: on creation it looks up the app's launcher activity class, starts
 * that activity and finishes itself.
 */
package hive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

public class HiveDeeplinkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.v("HiveDeeplinkActvity", "Returning to main activity");
		startActivity(new Intent(this, getMainActivityClass()));
		finish();
	}

	private Class<?> getMainActivityClass() {
		String packageName = getPackageName();
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
				packageName);
		try {
			// Any exception, such as from a null launch intent, is logged and yields null.
			return Class.forName(launchIntent.getComponent().getClassName());
		} catch (Exception e) {
			Log.e("HiveDeeplinkActvity", "Unable to find Main Activity Class");
		}

		return null;
	}
}
