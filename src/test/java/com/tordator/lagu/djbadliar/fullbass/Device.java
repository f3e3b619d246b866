package com.tordator.lagu.djbadliar.fullbass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, where startService only records the intent: it
 * starts the services that the app asked for, one running instance per class, and lets their
 * worker threads and the main looper run until nothing is left to do.
 */
final class Device {
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application application;
    private static int startId;

    private Device() {
    }

    /** Runs started services, their workers and the main looper until all are idle. */
    static void settle() {
        final Application app = application();
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
        }
    }

    /** Settles until the condition holds, for work done on threads that are no loopers. */
    static void settleUntil(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /** Starts an activity as a device does, then lets what it started run. */
    static <T extends Activity> T launch(final Class<T> type) {
        final T activity = Robolectric.buildActivity(type).setup().get();
        settle();
        return activity;
    }

    /** The track list that a player screen shows, laid out. */
    static RecyclerView trackList(final Activity activity) {
        final RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    /**
     * Picks the track at a position, as a tap on it does, and waits until the screen answers with a
     * toast or a dialog that is no progress dialog. Returns that dialog, if one is showing.
     */
    static AlertDialog pick(final Activity activity, final int position) {
        final int shownBefore = ShadowDialog.getShownDialogs().size();
        ShadowToast.reset();
        trackList(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        settleUntil(() -> ShadowToast.shownToastCount() > 0 || shownDialog(shownBefore) != null);
        return shownDialog(shownBefore);
    }

    private static AlertDialog shownDialog(final int shownBefore) {
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(shownBefore, shown.size())) {
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The running instance of a service, created as the system creates it when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> type) {
        return (T) controller(type).get();
    }

    /** Stops and destroys a running service, as the system does after stopService. */
    static void stop(final Class<? extends Service> type) {
        final ServiceController<? extends Service> controller = running.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Destroys all running services. */
    static void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    private static Application application() {
        final Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            running.clear();
        }
        return app;
    }

    private static ServiceController<? extends Service> controller(final Class<? extends Service> type) {
        application();
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static void start(final Intent intent) {
        try {
            controller((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                    .withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
