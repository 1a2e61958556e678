/*
 * The README's start: the host's part that a device would do, under Robolectric. It connects
 * bindService to the real DownloaderService's binder, starts MainActivity and prints what the
 * screen shows. Run with: mvn -q test -Dtest=StartApp
 */
package com.mellerix.instadownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric, so the Android calls below work on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The binding is registered before the activity is built, so any bindService made while
        // setup() runs onCreate and the later lifecycle steps reaches this real binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class),
                Robolectric.setupService(DownloaderService.class).onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted to the main looper, so the printed tree shows their effect.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(app.getString(R.string.app_name));
        // Prints the tree from the content root, starting with no indent.
        print(activity.findViewById(android.R.id.content), "");
    }

    /**
     * Walks the tree depth first and prints one line per view. A view that is not VISIBLE is
     * skipped along with its whole subtree. Each level adds two spaces of indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view with an id adds its resource entry name after the class name. A TextView also
        // adds its text in quotes.
        String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + name + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
