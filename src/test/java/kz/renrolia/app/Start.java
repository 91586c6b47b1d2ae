/*
 * The start. Android is the app's host; here Robolectric plays it, and this class does the host's
 * part and no more: it launches the real activities with a real Intent, drives their lifecycle,
 * plays the user's taps and the package installer's answers, and prints what the screen shows.
 *
 *   mvn -q test -Dtest=Start -Dlink='renrolia://update?url=https://shop.example/app.apk' [-Dkey=value]
 *
 * link      the deep link to open; without it the launcher starts the app
 * files     start the download server stand-in (stubs/shop) serving this folder; without it the
 *           server is unreachable
 * language  the app's language setting (ru, kk, en, zh); locale: the device language
 * installs  allowed (default); ask: "install unknown apps" is not granted; grant: not granted,
 *           then "Open settings" is tapped, it is granted there and the user comes back
 * recreate  true: the screen is recreated once it is up
 * answer    the installer's answer to the committed session: pending (a confirmation outside
 *           this app), pending-inside, success, declined, failure, other (success for another session)
 * tap       true: the user taps the screen's button at the end; then 1.5 s pass
 */
package kz.renrolia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;
import device.InstallerSession;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import shop.DownloadServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerSession.class)
public class Start {
    @Test
    public void start() throws Exception {
        String files = System.getProperty("files");
        HttpsServer server = files == null ? null : DownloadServer.start(Paths.get(files));
        try {
            run(System.getProperty("link"), System.getProperty("installs", "allowed"),
                System.getProperty("answer"));
        } finally {
            if (server != null) server.stop(0);
        }
    }

    private static void run(String link, String installs, String answer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("locale") != null) {
            Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale")));
        }
        if (System.getProperty("language") != null) {
            app.getSharedPreferences("renrolia", Application.MODE_PRIVATE).edit()
                .putString("language", System.getProperty("language")).commit();
        }
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls("allowed".equals(installs));

        Intent intent = link == null
            ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<? extends Activity> screen = launch(intent);
        print("opened " + (link == null ? "from the launcher" : link), screen.get());
        if (link == null) return;
        if (Boolean.getBoolean("recreate")) {
            screen.recreate();
            awaitDownload();
            print("recreated", screen.get());
        }
        if ("grant".equals(installs)) {
            view(screen.get(), Button.class).performClick();
            print("tapped \"Open settings\"", screen.get());
            screen.pause().stop();
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            screen.restart().resume();
            awaitDownload();
            print("granted in settings, back on the screen", screen.get());
        }
        if (answer != null && session() != null) {
            int id = latestSessionId();
            if ("other".equals(answer)) answer(screen, id + 1, PackageInstaller.STATUS_SUCCESS, null);
            else if ("success".equals(answer)) answer(screen, id, PackageInstaller.STATUS_SUCCESS, null);
            else if ("declined".equals(answer)) answer(screen, id, PackageInstaller.STATUS_FAILURE_ABORTED, null);
            else if ("failure".equals(answer)) answer(screen, id, PackageInstaller.STATUS_FAILURE, null);
            else answer(screen, id, PackageInstaller.STATUS_PENDING_USER_ACTION,
                "pending-inside".equals(answer) ? new Intent(app, SplashActivity.class)
                    : new Intent("android.content.pm.action.CONFIRM_INSTALL")
                        .setPackage("com.android.packageinstaller"));
            print("installer answered " + answer, screen.get());
        }
        if (Boolean.getBoolean("tap")) {
            view(screen.get(), Button.class).performClick();
            awaitDownload();
            print("tapped the button", screen.get());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        print("1.5 s later", screen.get());
    }

    /**
     * Starts the activity that the intent resolves to in the manifest, as the launcher would, and
     * waits for the download that its first resume starts.
     */
    static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        ComponentName target =
            intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
            Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup();
        awaitDownload();
        return screen;
    }

    /** Waits for the screen's download thread to end, then runs what it posted to the UI. */
    static void awaitDownload() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) thread.join(60000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The installer's answer, sent through the status receiver that the session was committed with. */
    static void answer(ActivityController<? extends Activity> screen, int sessionId, int status,
                       Intent confirm) throws Exception {
        Intent result = new Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE");
        if (confirm != null) result.putExtra(Intent.EXTRA_INTENT, confirm);
        Application app = RuntimeEnvironment.getApplication();
        session().statusReceiver.sendIntent(app, 0, result, null, null);
        // The PendingIntent starts UpdateActivity: under the manifest's singleTask Android hands
        // the intent to the running screen; a standard activity would get a new instance.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (app.getPackageManager().getActivityInfo(started.getComponent(), 0).launchMode
                == ActivityInfo.LAUNCH_MULTIPLE) {
            launch(started);
        } else {
            screen.newIntent(started);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int latestSessionId() {
        int id = -1;
        for (PackageInstaller.SessionInfo info : RuntimeEnvironment.getApplication()
                .getPackageManager().getPackageInstaller().getAllSessions()) {
            id = Math.max(id, info.getSessionId());
        }
        return id;
    }

    /** The newest install session, or null before the screen created one. */
    static InstallerSession session() throws Exception {
        int id = latestSessionId();
        return id < 0 ? null : Shadow.extract(RuntimeEnvironment.getApplication()
            .getPackageManager().getPackageInstaller().openSession(id));
    }

    /** The screen's first view of the given type. */
    static <T extends View> T view(Activity activity, Class<T> type) {
        return find(activity.findViewById(android.R.id.content), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** What the screen shows, one line a visible view, and whether it has finished. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.findViewById(android.R.id.content), out);
        if (activity.isFinishing()) out.append("(finished)\n");
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        } else if (view instanceof Button) {
            out.append('[').append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            out.append("progress ").append(bar.isIndeterminate() ? "…" : bar.getProgress() + "%")
                .append('\n');
        } else if (view instanceof ImageView) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            out.append("icon ").append(view.getResources().getResourceName(id)).append('\n');
        }
    }

    private static void print(String step, Activity activity) throws Exception {
        System.out.println("== " + step + " (" + activity.getClass().getSimpleName() + ")");
        System.out.print(screen(activity));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started " + started + " " + started.getDataString());
        }
        InstallerSession session = session();
        if (session != null) {
            System.out.println("installer session " + latestSessionId() + ": "
                + session.received.size() + " bytes received, fsynced at " + session.fsynced
                + (session.statusReceiver != null ? ", committed" : ""));
        }
    }
}
