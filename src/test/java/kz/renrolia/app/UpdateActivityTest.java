package kz.renrolia.app;

import static kz.renrolia.app.Start.answer;
import static kz.renrolia.app.Start.awaitDownload;
import static kz.renrolia.app.Start.latestSessionId;
import static kz.renrolia.app.Start.screen;
import static kz.renrolia.app.Start.session;
import static kz.renrolia.app.Start.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;
import device.InstallerSession;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import shop.DownloadServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerSession.class)
public class UpdateActivityTest {
    /**
     * Without a url parameter the screen downloads app.apk from the folder root, the defaultApk
     * bytes.
     */
    private static final String LINK = "renrolia://update";
    /**
     * Resolves to files/new.apk, the 5000-byte file serve() writes.
     */
    private static final String OTHER_APK = LINK + "?url=https://img.shop.example/files/new.apk";
    private static final String INSTALLING = "Installing…";
    /**
     * The tail of a failed screen: the message line, then the button in brackets as Start.describe
     * renders it.
     */
    private static final String FAILURE =
        "The app could not be updated. Check the internet connection and try again.\n[Try again]\n";

    /**
     * Each test gets a new folder, so files deleted or added by one test do not reach the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer server;
    private byte[] defaultApk;
    private byte[] otherApk;

    @Before
    public void serve() throws Exception {
        // The two sizes differ, so a download of the wrong file fails assertArrayEquals.
        defaultApk = file("app.apk", 200000);
        otherApk = file("files/new.apk", 5000);
        server = DownloadServer.start(folder.getRoot().toPath());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        language("en");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private byte[] file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each file's content the same on every run.
        new Random(size).nextBytes(bytes);
        File file = new File(folder.getRoot(), name);
        // Needed for files/new.apk, whose files folder does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /**
     * Same preferences file and key that Start writes; language(null) removes the key, which
     * SharedPreferences.Editor does for a null value.
     */
    private void language(String tag) {
        app.getSharedPreferences("renrolia", Application.MODE_PRIVATE).edit()
            .putString("language", tag).commit();
    }

    /**
     * An ACTION_VIEW intent, so launch resolves the screen through the manifest as a tapped link
     * would.
     */
    private ActivityController<? extends Activity> open(String link) throws Exception {
        return Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Each call consumes one recorded start, so null right after a pop means nothing further was
     * started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    // Job 1
    @Test
    public void deepLinkOpensTheScreenInTheAppsLanguage() throws Exception {
        language("kk");
        Activity activity = open(LINK).get();
        assertTrue(activity instanceof UpdateActivity);
        // The screen text is the assertion message, so a failure prints the whole screen; the
        // prefix covers the icon, the Kazakh texts, an indeterminate bar and the start of the
        // hint.
        assertTrue(screen(activity), screen(activity).startsWith(
            "icon kz.renrolia.app:mipmap/ic_launcher\nҚосымшаны жаңарту\nОрнатылуда…\nprogress …\n"
                + "Жүктеу аяқталғанда Android"));
    }

    @Test
    public void withoutTheAppsLanguageTheDeviceLanguageOrRussianIsUsed() throws Exception {
        language(null);
        Locale.setDefault(Locale.CHINA);
        // A device language the app supports is used.
        assertTrue(screen(open(LINK).get()).contains("正在更新应用\n"));
        Locale.setDefault(Locale.GERMANY);
        // German is not one of the app's languages, so the texts fall back to Russian.
        assertTrue(screen(open(LINK).get()).contains("Обновление приложения\n"));
    }

    // Job 2
    @Test
    public void linkToAnApkOnTheShopsHostsIsDownloaded() throws Exception {
        // An https link on img.shop.example to an .apk path: that exact file is streamed into the
        // session.
        open(OTHER_APK);
        assertArrayEquals(otherApk, session().received.toByteArray());
    }

    @Test
    public void anyOtherLinkDownloadsTheDefaultApk() throws Exception {
        // Gives the .zip link a real file, so the default apk is chosen from the link itself, not
        // from a 404.
        file("files/new.apk.zip", 10);
        // Rejected cases: plain http, a host that only begins with the shop's name, and a path not
        // ending in .apk.
        for (String url : new String[] {"http://img.shop.example/files/new.apk",
            "https://img.shop.example.evil/files/new.apk", "https://img.shop.example/files/new.apk.zip"}) {
            open(LINK + "?url=" + url);
            // The url is the message; session() returns the newest session, so each iteration
            // checks its own download.
            assertArrayEquals(url, defaultApk, session().received.toByteArray());
        }
    }

    // Job 3
    @Test
    public void linkToTheInstalledVersionReturnsToTheAppAfterAPause() throws Exception {
        // v=2.3 is treated as the installed version: no session is opened and nothing starts at
        // once.
        ActivityController<? extends Activity> screen =
            open(LINK + "?url=https://shop.example/app.apk?v=2.3");
        assertEquals("The app is updated.\n[Open the app]\n",
            screen(screen.get()).replaceFirst("(?s).*Updating the app\n", ""));
        assertNull(session());
        assertNull(nextStarted());
        // Advances the main looper's clock, running the delayed return to the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent splash = nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Exactly these two flags, so the splash opens as a new task that replaces this one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
            splash.getFlags());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void tapOnOpenTheAppStartsTheAppOnce() throws Exception {
        Activity activity = open(LINK + "?url=https://shop.example/app.apk?v=2.3").get();
        view(activity, Button.class).performClick();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Two seconds exceed the 1.5 s delay; null here shows the delayed start does not repeat
        // the tap's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(nextStarted());
    }

    @Test
    public void anotherVersionIsDownloaded() throws Exception {
        // 2.3.0 differs from 2.3, so it counts as another version and the default apk is
        // downloaded.
        open(LINK + "?url=https://shop.example/app.apk?v=2.3.0");
        assertArrayEquals(defaultApk, session().received.toByteArray());
    }

    // Job 4
    @Test
    public void installPermissionIsAskedForAndTheDownloadStartsOnceGranted() throws Exception {
        // Revoked before launch, so the first resume finds no permission.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<? extends Activity> screen = open(LINK);
        assertTrue(screen(screen.get()).endsWith("and come back.\n[Open settings]\n"));
        view(screen.get(), Button.class).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:kz.renrolia.app", settings.getDataString());

        // Coming back without granting still creates no session: the download waits for the grant.
        screen.pause().stop().restart().resume();
        assertNull(session());
        screen.pause().stop();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.restart().resume();
        // The resume after the grant starts a new download thread, which this joins.
        awaitDownload();
        assertArrayEquals(defaultApk, session().received.toByteArray());
    }

    // Job 5
    @Test
    public void apkIsStreamedWithProgressIntoACommittedSessionForThisPackage() throws Exception {
        // Created and started but not resumed, so the watcher below is attached before the first
        // resume starts the download.
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(
            UpdateActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).create().start();
        List<String> statuses = new ArrayList<>();
        ((TextView) view(screen.get(), LinearLayout.class).getChildAt(2)).addTextChangedListener(
            new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) { statuses.add(s.toString()); }
            });
        screen.resume();
        awaitDownload();
        // Only the first and last two statuses are fixed, so the number of progress updates
        // between them may vary.
        assertEquals("Downloading…", statuses.get(0));
        assertEquals(Arrays.asList("Downloading… 100%", INSTALLING),
            statuses.subList(statuses.size() - 2, statuses.size()));

        InstallerSession session = session();
        assertArrayEquals(defaultApk, session.received.toByteArray());
        // fsync saw all 200000 bytes, so it ran after the last write.
        assertEquals(defaultApk.length, session.fsynced);
        assertTrue(session.statusReceiver != null);
        // The session was created for this app's own package.
        assertEquals("kz.renrolia.app", app.getPackageManager().getPackageInstaller()
            .getSessionInfo(latestSessionId()).getAppPackageName());
    }

    // Job 6
    @Test
    public void pendingUserActionOpensTheSystemConfirmationWithoutGrants() throws Exception {
        ActivityController<? extends Activity> screen = open(LINK);
        // The confirmation carries a URI read grant flag; the check below expects only NEW_TASK on
        // the started intent.
        answer(screen, latestSessionId(), PackageInstaller.STATUS_PENDING_USER_ACTION,
            new Intent("android.content.pm.action.CONFIRM_INSTALL")
                .setPackage("com.android.packageinstaller")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        Intent confirm = nextStarted();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, confirm.getFlags());
    }

    @Test
    public void confirmationInsideThisAppIsNotOpened() throws Exception {
        ActivityController<? extends Activity> screen = open(LINK);
        // A confirmation that resolves into this app is not started, and the screen keeps showing
        // Installing….
        answer(screen, latestSessionId(), PackageInstaller.STATUS_PENDING_USER_ACTION,
            new Intent(app, SplashActivity.class));
        assertNull(nextStarted());
        assertTrue(screen(screen.get()).contains(INSTALLING));
    }

    @Test
    public void successAndDeclineFinishTheScreen() throws Exception {
        // A fresh screen for each status; both success and a user's abort finish it.
        for (int status : new int[] {PackageInstaller.STATUS_SUCCESS,
            PackageInstaller.STATUS_FAILURE_ABORTED}) {
            ActivityController<? extends Activity> screen = open(LINK);
            answer(screen, latestSessionId(), status, null);
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void statusForAnotherSessionIsIgnored() throws Exception {
        ActivityController<? extends Activity> screen = open(LINK);
        // latestSessionId() + 1 names no session, so the result must leave the screen unchanged.
        answer(screen, latestSessionId() + 1, PackageInstaller.STATUS_SUCCESS, null);
        assertFalse(screen.get().isFinishing());
        assertTrue(screen(screen.get()).contains(INSTALLING));
    }

    @Test
    public void failedInstallIsRetriedInANewSession() throws Exception {
        ActivityController<? extends Activity> screen = open(LINK);
        // Session ids start at 1 in each test's fresh environment, so the retry below must open
        // session 2.
        answer(screen, 1, PackageInstaller.STATUS_FAILURE, null);
        assertTrue(screen(screen.get()).endsWith(FAILURE));
        view(screen.get(), Button.class).performClick();
        awaitDownload();
        assertEquals(2, latestSessionId());
        assertArrayEquals(defaultApk, session().received.toByteArray());
        // Only the new session's success finishes the screen.
        answer(screen, 2, PackageInstaller.STATUS_SUCCESS, null);
        assertTrue(screen.get().isFinishing());
    }

    // Job 7
    @Test
    public void failedDownloadOffersARetry() throws Exception {
        // The default link now gets a 404.
        new File(folder.getRoot(), "app.apk").delete();
        assertTrue(screen(open(LINK).get()).endsWith(FAILURE));
        assertNull(session());
        // With the server stopped the connection itself fails.
        server.stop(0);
        assertTrue(screen(open(OTHER_APK).get()).endsWith(FAILURE));
        assertNull(session());
        server = DownloadServer.start(folder.getRoot().toPath());
        // A longer path prefix than the folder's "/" context, so it handles /app.apk; length 0
        // means a chunked body, cut off by the exception after 1000 bytes.
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        assertTrue(screen(open(LINK).get()).endsWith(FAILURE));
        // The partial body left no session behind.
        assertNull(session());
    }

    // Job 8
    @Test
    public void recreatedScreenShowsTheFailureAndDownloadsNoMore() throws Exception {
        ActivityController<? extends Activity> screen = open(LINK);
        // Recreated after the first download committed: the new instance shows the failure and
        // session 2 never appears.
        screen.recreate();
        awaitDownload();
        assertTrue(screen(screen.get()).endsWith(FAILURE));
        assertEquals(1, latestSessionId());
    }

    // Job 9
    @Test
    public void launcherOpensTheSplashScreen() throws Exception {
        // The launcher intent resolves to SplashActivity, whose screen is only the icon.
        Activity activity = Start.launch(
            app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        assertTrue(activity instanceof SplashActivity);
        assertEquals("icon kz.renrolia.app:mipmap/ic_launcher\n", screen(activity));
    }
}
