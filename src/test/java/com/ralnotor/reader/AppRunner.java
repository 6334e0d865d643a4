/*
 * Opens the app under Robolectric and works it as a user and the display would. launch stores any
 * login rows, sets up the launcher activity and keeps it in the shared fields shown and screen.
 * settle then runs the main looper, draws that activity and sleeps so the app's threads can
 * progress. The lookup helpers (find, shown, webView, visibleText) walk only visible views, of the
 * activity and of showing dialogs with the newest first. The action helpers (tap, back, link,
 * menu, bridge) act on what these find and end with settle, so a test reads the screen only after
 * the app has had time to answer.
 */
package com.ralnotor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.sqlite.RegistrationDBHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Opens the app as a user does: through the launcher intent of the manifest's MAIN/LAUNCHER
 * activity, optionally with the app's own start link extra. Then lets its posted work and
 * threads run, and reads what the screen shows. Used by the start command (AppStart) and the
 * tests.
 */
public class AppRunner {

    /** A licence as login_ws answers it, stored as the app stores it; a run that needs the content begins with it. */
    public static String licence() {
        // The start date is the day of the run, so the stored licence always begins today and its
        // 365 days cover any run.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return "{\"response\":{\"subscription_id\":1,\"start_date\":\"" + today
                + "\",\"num_days\":365,\"is_expired\":false}}";
    }

    /**
     * Builds the launcher activity; with a licence, what a login stores is stored first: the registration (email and
     * password) and the licence row in USER_REGISTRATION_DATA.
     */
    public static ActivityController<? extends Activity> launch(String startLink, String licence) throws Exception {
        // The manifest must declare a MAIN/LAUNCHER activity: without one this intent is null and
        // the calls below fail.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (startLink != null) {
            // The extra's key is the package name followed by ".startLink"; a null link leaves the
            // intent without the extra.
            intent.putExtra(context.getPackageName() + ".startLink", startLink);
        }
        // The device's own phone id, which the login sends, and its storage and card, which are this machine's.
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
        // Sizes are given in 4096-byte blocks: 64 GiB free becomes 16,777,216 blocks for StatFs.
        for (File data : new File[] { context.getFilesDir(), Environment.getExternalStorageDirectory() }) {
            ShadowStatFs.registerStats(data, (int) (data.getTotalSpace() / 4096), (int) (data.getFreeSpace() / 4096),
                    (int) (data.getUsableSpace() / 4096));
        }
        // The activity class is loaded by its name from the resolved intent, so the launcher is
        // whatever the manifest names; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent);
        // The rows go in before setup, so the app finds them when it first starts. The cast
        // requires the launcher activity to be a Reader.
        if (licence != null) {
            Manager.getInstance().setContext((Reader) controller.get());
            SQLiteOpenHelper helper = RegistrationDBHelper.createInstance();
            SQLiteDatabase db = helper.getWritableDatabase();
            // Values follow the registration columns: email, first name, last name, password,
            // status; here the names stay null.
            db.execSQL("INSERT INTO registration VALUES (?, ?, ?, ?, ?)", new Object[] { "reader@example.com", null, null, "secret1", 0 });
            db.execSQL("INSERT INTO USER_REGISTRATION_DATA VALUES (?)", new Object[] { licence });
            // The helper is closed so that the app opens the database through its own connection.
            helper.close();
        }
        // setup takes the activity through create, start, resume and visible, as Robolectric's
        // setup does.
        controller.setup();
        // settle draws only the activity kept here, so each launch replaces the previous one.
        shown = controller.get();
        screen = null; // an earlier test's canvas is gone with its run
        // Twenty rounds advance the looper clock by 10 seconds and sleep 2 seconds of real time.
        settle(20);
        return controller;
    }

    /** Makes a registration database as the app makes it, with one registration and one licence row. */
    public static void storeRegistration(String database, String email, String licence) {
        Context context = RuntimeEnvironment.getApplication();
        // The parent directory is made first, since SQLite cannot create a database file in a
        // directory that does not exist.
        context.getDatabasePath(database).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(database), null);
        // The tables have no IF NOT EXISTS, so a second call on the same database name throws.
        db.execSQL("CREATE TABLE registration (email TEXT PRIMARY KEY, first_name TEXT,last_name TEXT, password TEXT, status INTEGER);");
        db.execSQL("CREATE TABLE USER_REGISTRATION_DATA (license TEXT PRIMARY KEY);");
        db.execSQL("INSERT INTO registration VALUES (?, ?, ?, ?, ?)", new Object[] { email, "First", "Last", "secret1", 0 });
        db.execSQL("INSERT INTO USER_REGISTRATION_DATA VALUES (?)", new Object[] { licence });
        // Version 1 lets an open helper at version 1 treat the database as existing and call
        // neither onCreate nor onUpgrade.
        db.setVersion(1);
        db.close();
    }

    /**
     * The activity of the latest launch; settle draws it and lays out its web views. It stays null
     * until the first launch.
     */
    private static Activity shown;
    /**
     * A 480x800 canvas that is reused by every round of settle and made again after each launch.
     */
    private static Canvas screen;

    /**
     * Runs the main looper's work, its delayed work included, and gives the app's threads time.
     * Each round draws the launched activity, as the display does, so that view animations run.
     */
    public static void settle(int rounds) throws InterruptedException {
        // One round: web views are asked for a layout, 500 ms of main looper time run, the window
        // is drawn and the test thread sleeps 100 ms so the app's own threads advance.
        for (int i = 0; i < rounds; i++) {
            if (shown != null) {
                // A real web view asks for a layout when it loads a page; Robolectric's does not.
                for (WebView view : shown(shown.getWindow().getDecorView(), WebView.class)) {
                    view.requestLayout();
                }
            }
            // idleFor moves the looper clock forward and runs the tasks that fall due, delayed
            // posts included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (shown != null) {
                if (screen == null) {
                    screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
                }
                View decor = shown.getWindow().getDecorView();
                // mAttachInfo is null while the decor is not attached to a window; then the
                // drawing time is left as it is.
                Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
                if (attachInfo != null) {
                    // Animations read the drawing time from the attach info, so it is set to the
                    // current uptime before each draw, or they would not move.
                    ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
                }
                decor.draw(screen);
            }
            Thread.sleep(100);
        }
        // A last idle runs, without advancing the clock, the tasks that threads posted during the
        // final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view with this text, in the newest shown dialog that has one, else in the activity. */
    public static View find(Activity activity, String text) {
        // Dialogs are tried from the last shown to the first, so a dialog opened on top of another
        // wins; dismissed ones are skipped.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) {
                return found;
            }
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth first, in child order; the first match is returned.
     */
    public static View find(View view, String text) {
        // Views that are INVISIBLE or GONE are pruned with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text is trimmed before an exact comparison: " Save " matches "Save", "Save all" does
        // not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown, enabled view with this text, once it shows, then lets the app work. */
    public static void tap(Activity activity, String text) throws InterruptedException {
        View view = find(activity, text);
        // Up to 30 further rounds, about 15 seconds of looper time, before the tap gives up and
        // fails with the screen's text.
        for (int i = 0; i < 30 && view == null; i++) {
            settle(1);
            view = find(activity, text);
        }
        if (view == null) {
            throw new AssertionError("No \"" + text + "\" on the screen:\n" + visibleText(activity));
        }
        // A touch on a disabled control does nothing, so a test may not tap one either.
        if (!view.isEnabled()) {
            throw new AssertionError("\"" + text + "\" is not enabled");
        }
        // A row of a list is chosen through its list, as a touch on it does.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle(10);
                return;
            }
        }
        view.performClick();
        settle(10);
    }

    /** Presses the Back key, then lets the app work. */
    public static void back(Activity activity) throws InterruptedException {
        // The key goes straight to the activity's onKeyDown, so only the activity's handling runs,
        // not a focused view's.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(4);
    }

    /** The shown web view of the activity: the last one laid out. */
    public static WebView webView(Activity activity) {
        WebView found = null;
        for (WebView view : shown(activity.getWindow().getDecorView(), WebView.class)) {
            // The first visible web view is kept unless a later one has a width: widths 0 and 480
            // choose the second, 480 and 0 the first. Null when none is shown.
            if (found == null || view.getWidth() > 0) {
                found = view;
            }
        }
        return found;
    }

    /** The shown views of a type under root, in drawing order; none is looked for inside one found. */
    public static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        // A match is not searched inside, so a web view nested in a found one is never listed.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The contrast ratio of two colours as WCAG reckons it; readable text has at least 4.5. */
    public static double contrast(int first, int second) {
        double a = luminance(first);
        double b = luminance(second);
        // Black on white: luminances 0 and 1 give (1 + 0.05) / (0 + 0.05) = 21, the highest ratio.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    private static double luminance(int color) {
        // Each sRGB channel is linearised, then weighted; alpha is ignored. White gives 1.0 and
        // black 0.0.
        double[] weights = { 0.2126, 0.7152, 0.0722 };
        int[] channels = { Color.red(color), Color.green(color), Color.blue(color) };
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            double c = channels[i] / 255.0;
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    /** The page the shown web view holds. */
    public static String page(Activity activity) {
        // Only a page loaded with loadDataWithBaseURL is seen; with none, the shadow holds no such
        // load and this throws.
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps a link of the shown page: its web view client gets the href, as WebView hands it on. */
    public static void link(Activity activity, String href) throws InterruptedException {
        WebView view = webView(activity);
        // The client's answer is dropped, so a URL the client declines is not loaded here as
        // WebView would load it.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, href);
        settle(10);
    }

    /**
     * Calls a method of the Java object a page reaches under this name, as the page's script does. WebView
     * offers a page only the methods marked @JavascriptInterface.
     */
    public static void bridge(WebView view, String name, String method, String... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        // getMethods lists only public methods, inherited ones included; the first with the right
        // name and argument count is the one called, and every argument is a String.
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                if (!candidate.isAnnotationPresent(JavascriptInterface.class)) {
                    throw new AssertionError(name + "." + method + " is not offered to the page");
                }
                // The method is public, but the bridge's class may not be; without this, invoke
                // would refuse the call.
                candidate.setAccessible(true);
                candidate.invoke(bridge, (Object[]) args);
                return;
            }
        }
        throw new AssertionError("No " + name + "." + method);
    }

    /** The options menu as the menu key opens it. */
    public static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Create, then prepare, in the order the framework uses before it shows the menu.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the options menu and chooses the item with this title. */
    public static void menu(Activity activity, String title) throws InterruptedException {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared exactly, with no trimming.
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // FEATURE_OPTIONS_PANEL makes the activity treat the choice as coming from the
                // options menu and hand it to onOptionsItemSelected.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                settle(10);
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    /** Types into the text fields of the newest shown dialog that has some, in their order; null leaves a field. */
    public static void type(String... texts) {
        List<EditText> fields = new ArrayList<EditText>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs without text fields are passed over, so the newest dialog that holds fields
        // takes the text.
        for (int i = dialogs.size() - 1; i >= 0 && fields.isEmpty(); i--) {
            if (dialogs.get(i).isShowing()) {
                fields = shown(dialogs.get(i).getWindow().getDecorView(), EditText.class);
            }
        }
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                // Texts go to fields by position; more texts than fields, or a non-null text with
                // no dialog fields, throws IndexOutOfBoundsException.
                fields.get(i).setText(texts[i]);
            }
        }
    }

    /** Lets the app work until the screen shows this text, for at most 30 rounds; returns the screen. */
    public static String waitFor(Activity activity, String text) throws InterruptedException {
        String screen = visibleText(activity);
        // At most 30 rounds, about 15 seconds of looper time and 3 of real time; the caller checks
        // the returned screen for the text.
        for (int i = 0; i < 30 && !screen.contains(text); i++) {
            settle(1);
            screen = visibleText(activity);
        }
        return screen;
    }

    /** A settings file of the app's assets, to change before it is written to where the app reads updates. */
    public static JSONObject settings(String asset) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream a single token; an empty asset has no token
            // and next() throws.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Writes settings under their name into an update folder, which is made if missing. */
    public static void writeSettings(File folder, String name, JSONObject settings) throws IOException {
        folder.mkdirs();
        // An existing file of that name is replaced.
        Files.write(new File(folder, name).toPath(), settings.toString().getBytes("UTF-8"));
    }

    /** Fails with the screen unless it comes to show this text. */
    public static void assertShows(Activity activity, String text) throws InterruptedException {
        String screen = waitFor(activity, text);
        if (!screen.contains(text)) {
            throw new AssertionError(screen);
        }
    }

    /** Whether the screen comes to show this text. */
    public static boolean shows(Activity activity, String text) throws InterruptedException {
        return waitFor(activity, text).contains(text);
    }

    /** The text of every shown view of the activity and of the shown dialogs, a line each. */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        // The activity's text comes first, then each showing dialog in the order shown, each after
        // a "[dialog]" line; tests match on these lines.
        collect(activity.getWindow().getDecorView(), text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                text.append("[dialog]\n");
                collect(dialog.getWindow().getDecorView(), text);
            }
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are TextViews too, so typed text and button labels appear.
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) {
                text.append(t.toString().trim()).append('\n');
            }
        } else if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (page != null && page.data != null) {
                // Head, style and script are cut out first, because fromHtml would keep their
                // inner text. The (?is) flags cover all three alternatives: case is ignored and .
                // also matches line breaks.
                String body = page.data.replaceAll("(?is)<head>.*?</head>|<style.*?</style>|<script.*?</script>", "");
                text.append(Html.fromHtml(body).toString().trim()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the activity, with the shown dialogs over it, into a PNG. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1x1, since createBitmap refuses a zero size when the decor has not been laid
        // out.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                canvas.save();
                // Each dialog is centred: a 400x300 dialog on 480x800 is drawn at (40, 250). save
                // and restore keep one dialog's offset from moving the next.
                canvas.translate(Math.max(0, (width - decor.getWidth()) / 2f), Math.max(0, (height - decor.getHeight()) / 2f));
                decor.draw(canvas);
                canvas.restore();
            }
        }
        // The file must have a parent directory in its path; a bare file name has none and this
        // throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
