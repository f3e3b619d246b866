package com.tordator.lagu.djbadliar.fullbass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts a player screen under Robolectric as a device would and prints what it shows; given a
 * track's position (-Dpick=N), it picks that track and prints the dialog or toasts that follow.
 * Run it with: mvn test -Dtest=AppStart -Dactivity=NAME -Dpick=N
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws ClassNotFoundException {
        final String name = System.getProperty("activity", "Audioplayer_1596112204_08ee5ad837");
        final Activity activity = Device.launch(
                Class.forName(AppStart.class.getPackage().getName() + "." + name).asSubclass(Activity.class));
        final RecyclerView list = Device.trackList(activity);
        System.out.println(name + " lists " + list.getAdapter().getItemCount() + " tracks:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + i + ". " + ((TextView) list.getChildAt(i)).getText());
        }

        final String pick = System.getProperty("pick", "");
        if (pick.isEmpty()) {
            return;
        }
        final int position = Integer.parseInt(pick);
        System.out.println("Picked track " + position + ".");
        final AlertDialog dialog = Device.pick(activity, position);
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage().toString().replace("\n", "\n  "));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
