/*
 * Updates this app in place from a downloaded APK. onCreate builds the whole screen in code and
 * picks the download URL. onResume starts one background download once Android allows installs
 * from this app. The download streams straight into a PackageInstaller session, which is committed
 * with a PendingIntent aimed back at this activity, and onNewIntent reacts to the status the
 * installer sends. The downloadStarted and alreadyUpdated flags keep onResume from starting a
 * second download, installSessionId ties incoming status intents to the current session, and the
 * worker thread reaches the UI only through mainHandler.
 */
package kz.renrolia.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Downloads the APK named by the deep link's ?url= (or the default one) and hands it
// to the Android package installer (PackageInstaller), which asks the user to confirm
// the update in a system dialog.
public class UpdateActivity extends Activity {
    /**
     * Used whenever the deep link has no url parameter or its value fails the checks in
     * resolveDownloadUrl.
     */
    private static final String DEFAULT_URL = "https://shop.example/app.apk";
    /**
     * Set on the status intent given to session.commit; onNewIntent drops any intent whose action
     * differs, so both places must use this same string.
     */
    private static final String INSTALL_ACTION = "kz.renrolia.app.UPDATE_STATUS";

    /**
     * Carries UI work from the download thread to the main thread and holds the delayed return
     * from showUpdated; goToSplash clears everything pending on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String downloadUrl;
    private TextView statusText;
    private ProgressBar progressBar;
    private TextView detailText;
    private Button actionButton;
    /**
     * Set before the download starts and on recreation, so onResume, which runs again after every
     * return to this screen, never starts a second download; the retry button calls startDownload
     * directly and leaves this flag alone.
     */
    private boolean downloadStarted;
    // True once the download URL names the version already installed — nothing to do.
    private boolean alreadyUpdated;
    // Id of the install session this activity created, or -1 before one exists.
    private volatile int installSessionId = -1;

    // Whether the download URL's ?v= names the version already running.
    private boolean isAtTargetVersion() {
        // Without a v parameter this returns false, so the download goes ahead; with one, it must
        // equal versionName exactly as text, e.g. v=2.3 matches "2.3" but not "2.3.0".
        String version = Uri.parse(downloadUrl).getQueryParameter("v");
        if (version == null) return false;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return version.equals(info.versionName);
        } catch (Exception e) {
            // Any failure of the lookup counts as not up to date, so the update proceeds rather
            // than being skipped.
            return false;
        }
    }

    // Picks up the APK link from the deep link's ?url=. Only HTTPS links to our own
    // hosts that end in .apk get through; anything else falls back to the default APK.
    private static String resolveDownloadUrl(Uri data) {
        // data is null when the activity is started without a URI, which leads to the default APK.
        String candidate = data == null ? null : data.getQueryParameter("url");
        if (candidate == null) return DEFAULT_URL;
        Uri uri = Uri.parse(candidate);
        // Example: an https link on either listed host with path /files/app.apk passes, while an
        // http link or a path ending in .apk.zip falls back; the query is not checked.
        boolean trusted = "https".equals(uri.getScheme())
            && ("shop.example".equals(uri.getHost()) || "img.shop.example".equals(uri.getHost()))
            && uri.getPath() != null
            && uri.getPath().endsWith(".apk");
        // The accepted link is returned whole, so its query, such as v, still reaches
        // isAtTargetVersion.
        return trusted ? candidate : DEFAULT_URL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved before anything else because isAtTargetVersion and the download thread both
        // read this field.
        downloadUrl = resolveDownloadUrl(getIntent().getData());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(dpToPx(32), dpToPx(32), dpToPx(32), dpToPx(32));

        // The app's own launcher icon.
        ImageView icon = new ImageView(this);
        // The application's icon resource id, so the screen shows the installed app's own icon.
        icon.setImageResource(getApplicationInfo().icon);
        LinearLayout.LayoutParams iconParams =
            new LinearLayout.LayoutParams(dpToPx(88), dpToPx(88));
        content.addView(icon, iconParams);

        TextView title = new TextView(this);
        title.setText(localize("Обновление приложения", "Қосымшаны жаңарту",
            "Updating the app", "正在更新应用"));
        title.setTextColor(Color.parseColor("#0c1b20"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dpToPx(24), 0, dpToPx(8));
        content.addView(title);

        statusText = new TextView(this);
        statusText.setTextColor(Color.parseColor("#5b6b70"));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusText.setGravity(Gravity.CENTER);
        content.addView(statusText);

        // Only the horizontal style draws a determinate bar; it stays indeterminate until
        // updateProgress gets a real percentage.
        progressBar =
            new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(true);
        progressBar.setProgressTintList(ColorStateList.valueOf(
            Color.parseColor("#32555c")));
        LinearLayout.LayoutParams barParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(8));
        barParams.topMargin = dpToPx(20);
        content.addView(progressBar, barParams);

        // Explains the single system dialog that finishes the update.
        detailText = new TextView(this);
        detailText.setText(localize(
            "Когда загрузка закончится, Android спросит «Обновить приложение?» — нажмите «Обновить». "
                + "Остальное приложение сделает само. Вход, корзина и избранное сохранятся.",
            "Жүктеу аяқталғанда Android «Қосымшаны жаңарту керек пе?» деп сұрайды — «Жаңарту» батырмасын басыңыз. "
                + "Қалғанын қосымша өзі жасайды. Кіру, себет және таңдаулылар сақталады.",
            "When the download finishes, Android asks \u201cUpdate this app?\u201d \u2014 tap \u201cUpdate\u201d. "
                + "The app does the rest by itself. Your sign-in, cart and favourites stay.",
            "下载完成后，Android 会询问\u201c要更新此应用吗？\u201d\u2014\u2014请点击\u201c更新\u201d。其余由应用自动完成。"
                + "登录状态、购物车和收藏都会保留。"));
        detailText.setTextColor(Color.parseColor("#0c1b20"));
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        detailText.setGravity(Gravity.CENTER);
        detailText.setLineSpacing(0, 1.15f);
        detailText.setVisibility(View.GONE);
        LinearLayout.LayoutParams detailParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dpToPx(24);
        content.addView(detailText, detailParams);

        actionButton = new Button(this);
        actionButton.setAllCaps(false);
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setColor(Color.parseColor("#32555c"));
        buttonBg.setCornerRadius(dpToPx(24));
        actionButton.setBackground(buttonBg);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        actionButton.setPadding(dpToPx(28), dpToPx(12), dpToPx(28), dpToPx(12));
        // Removes the default press elevation animation, which would otherwise shift the flat
        // custom background.
        actionButton.setStateListAnimator(null);
        actionButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams buttonParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dpToPx(24);
        content.addView(actionButton, buttonParams);

        setContentView(content);

        // The version check runs first, so a screen that is already up to date shows success even
        // after recreation, and alreadyUpdated makes onResume skip the download.
        if (isAtTargetVersion()) {
            // Already running the version the link asks for: no download.
            alreadyUpdated = true;
            showUpdated();
        } else if (savedInstanceState != null) {
            // The screen was recreated: don't download a second time, show the
            // failure and let the user retry by hand.
            downloadStarted = true;
            // installSessionId is back to -1 in the recreated instance, so status intents for the
            // earlier session are ignored and only a retry starts a new one.
            showFailure();
        }
    }

    // Language from the app's own setting (SharedPreferences), falling back to the
    // device locale before the first pick.
    private String localize(String ru, String kk, String en, String zh) {
        // Read on every call, so text set after a language change uses the new language; any other
        // tag falls through to Russian, e.g. a device locale of "de" gives the Russian text.
        String tag = getSharedPreferences("renrolia", MODE_PRIVATE).getString("language", null);
        if (tag == null) tag = Locale.getDefault().getLanguage();
        if ("kk".equals(tag)) return kk;
        if ("en".equals(tag)) return en;
        if ("zh".equals(tag)) return zh;
        return ru;
    }

    // Receives the status of the install session.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!INSTALL_ACTION.equals(intent.getAction())) return;
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // installSessionId stays -1 until createSession returns, so no status is acted on before
        // this instance has its own session, and statuses for older sessions are dropped.
        if (sessionId == -1 || sessionId != installSessionId) return;
        // A missing status counts as a failure and ends in the failure screen.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // For STATUS_PENDING_USER_ACTION, EXTRA_INTENT holds the system confirmation screen, and
        // if it is absent or resolves inside this app nothing is shown and the screen stays on
        // "Installing…".
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android asks for the user's confirmation — one tap in the system dialog.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null && opensOutsideThisApp(confirm)) {
                startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            finish();
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // The user declined — no further prompting.
            finish();
        } else {
            // Any other status is logged with its code and the installer's message, then the retry
            // screen is shown, and a retry creates a fresh session.
            Log.w("AppUpdate", "install failed: " + status
                + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            showFailure();
        }
    }

    // Drops URI grants from the confirmation intent and checks that it does not
    // resolve to one of this app's own activities.
    private boolean opensOutsideThisApp(Intent confirm) {
        // The grant flags are stripped before the intent is resolved or started, so it carries no
        // URI grants either way.
        confirm.setFlags(confirm.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        ComponentName target = confirm.resolveActivity(getPackageManager());
        // An intent that resolves to no activity also counts as outside this app.
        return target == null || !getPackageName().equals(target.getPackageName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (downloadStarted || alreadyUpdated) return;
        // canRequestPackageInstalls exists only from API 26, where installing needs the per-source
        // permission; older versions go straight to the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getPackageManager().canRequestPackageInstalls()) {
            // Ask for the install-from-this-source permission before downloading.
            showInstallPermissionPrompt();
            return;
        }
        // Set before the download starts, so returning from the installer dialog or from settings
        // does not start it again.
        downloadStarted = true;
        startDownload();
    }

    /**
     * The button opens this package's own install-sources settings page; when the user comes back,
     * onResume checks the permission again and starts the download if it is now granted.
     */
    private void showInstallPermissionPrompt() {
        progressBar.setVisibility(View.GONE);
        detailText.setVisibility(View.GONE);
        statusText.setText(localize(
            "Чтобы приложение могло обновляться, Android попросит один раз разрешить установку "
                + "из этого источника. Включите «Разрешить из этого источника» и вернитесь назад.",
            "Қосымша жаңаруы үшін Android бір рет осы көзден орнатуға рұқсат сұрайды. "
                + "«Осы көзден рұқсат ету» қосып, артқа оралыңыз.",
            "To let the app update itself, Android asks once to allow installs from this source. "
                + "Turn on \u201cAllow from this source\u201d and come back.",
            "为了让应用自行更新，Android 会请求一次允许从此来源安装。请打开\u201c允许来自此来源\u201d，然后返回。"));
        showActionButton(localize("Открыть настройки", "Баптауларды ашу", "Open settings", "打开设置"),
            v -> startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName()))));
    }

    /**
     * Runs on the main thread and resets the screen each time, including after a retry; the
     * network work runs on a new thread because Android forbids network access on the main thread.
     */
    private void startDownload() {
        actionButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        detailText.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        statusText.setText(localize("Загрузка…", "Жүктелуде…", "Downloading…", "正在下载…"));

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                // Timeouts are in milliseconds: 15 s to connect and 30 s of silence between reads.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any response code other than 200 becomes an IOException, which leads to the
                // catch block and the retry screen.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // -1 when the server sends no Content-Length; the progress bar then stays
                // indeterminate.
                long total = connection.getContentLengthLong();
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The session may only update this app's own package.
                params.setAppPackageName(getPackageName());
                // The size is passed when known, else -1.
                int sessionId = installer.createSession(params);
                // Stored in the volatile field so onNewIntent on the main thread sees the id
                // before any status for this session can arrive.
                installSessionId = sessionId;
                try (PackageInstaller.Session session =
                         installer.openSession(sessionId)) {
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = session.openWrite("update.apk",
                             0, total > 0 ? total : -1)) {
                        byte[] buffer = new byte[65536];
                        long written = 0;
                        int bytes;
                        int lastPercent = -1;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((bytes = in.read(buffer)) > 0) {
                            out.write(buffer, 0, bytes);
                            written += bytes;
                            // Example: with a total of 2,000,000 bytes, after 65,536 bytes
                            // 6,553,600 / 2,000,000 gives 3. Equal values are not posted again, so
                            // there are at most 101 posts.
                            int percent =
                                total > 0 ? (int) (written * 100 / total) : -1;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                mainHandler.post(() -> updateProgress(percent));
                            }
                        }
                        // fsync flushes the written bytes to storage before the stream closes and
                        // the session is committed.
                        session.fsync(out);
                    }
                    // The streams are closed before the session is committed.
                    Intent statusIntent =
                        new Intent(this, UpdateActivity.class).setAction(INSTALL_ACTION);
                    // On API 31 and later the PendingIntent must be mutable so the installer can
                    // add its status extras; request code 0 with FLAG_UPDATE_CURRENT makes a retry
                    // reuse the same PendingIntent.
                    int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0);
                    PendingIntent callback = PendingIntent.getActivity(
                        this, 0, statusIntent, pendingFlags);
                    // commit returns at once; the result comes later through the callback intent.
                    session.commit(callback.getIntentSender());
                } catch (Exception e) {
                    // A failed download or write leaves no half-filled session behind.
                    installer.abandonSession(sessionId);
                    throw e;
                }
                // The installer reports back through onNewIntent.
                mainHandler.post(() -> {
                    progressBar.setIndeterminate(true);
                    statusText.setText(localize("Установка…", "Орнатылуда…",
                        "Installing…", "正在安装…"));
                });
            } catch (Exception e) {
                // Catches every failure on this thread, from HTTP errors to session writes, and
                // moves the screen to the retry state.
                Log.w("AppUpdate", "download failed", e);
                mainHandler.post(this::showFailure);
            } finally {
                // Runs on success and on failure alike.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private void updateProgress(int percent) {
        // A negative value means the length is unknown, so the bar stays indeterminate.
        if (percent < 0) return;
        progressBar.setIndeterminate(false);
        progressBar.setProgress(percent);
        statusText.setText(localize("Загрузка… ", "Жүктелуде… ", "Downloading… ", "正在下载… ")
            + percent + "%");
    }

    /**
     * The button and the delayed call both lead to goToSplash, which cancels whichever call is
     * still pending.
     */
    private void showUpdated() {
        progressBar.setVisibility(View.GONE);
        detailText.setVisibility(View.GONE);
        statusText.setText(localize("Приложение обновлено.", "Қосымша жаңартылды.",
            "The app is updated.", "应用已更新。"));
        showActionButton(localize("Открыть приложение", "Қосымшаны ашу",
            "Open the app", "打开应用"), v -> goToSplash());
        // Nothing to install: return to the app after a short pause.
        mainHandler.postDelayed(this::goToSplash, 1500);
    }

    private void showFailure() {
        progressBar.setVisibility(View.GONE);
        detailText.setVisibility(View.GONE);
        statusText.setText(localize(
            "Не удалось обновить приложение. Проверьте интернет и попробуйте ещё раз.",
            "Қосымшаны жаңарту мүмкін болмады. Интернетті тексеріп, қайталап көріңіз.",
            "The app could not be updated. Check the internet connection and try again.",
            "无法更新应用。请检查网络后重试。"));
        // Retry calls startDownload directly, skipping the permission check in onResume, and its
        // new session id replaces installSessionId.
        showActionButton(localize("Повторить", "Қайталау", "Try again", "重试"),
            v -> startDownload());
    }

    private void showActionButton(String text, View.OnClickListener click) {
        actionButton.setText(text);
        // Replaces any earlier listener, so the button does only what the current screen needs.
        actionButton.setOnClickListener(click);
        actionButton.setVisibility(View.VISIBLE);
    }

    private void goToSplash() {
        // Drops pending callbacks such as the delayed return from showUpdated, so SplashActivity
        // is not started twice.
        mainHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TASK together with NEW_TASK makes SplashActivity the only activity in a fresh
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private int dpToPx(int dp) {
        // Example: 32 dp at density 2.0 gives 64 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
