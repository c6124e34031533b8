/*
 * Drives the app under Robolectric from a script of steps. run prepares the device: screen
 * qualifiers, camera, Play services packages, granted normal permissions and content providers. It
 * then starts MainActivity and passes each script line through step and then settle. Activities
 * the app starts are kept on a stack of Entry controllers; follow replays their lifecycle, hands
 * results back to the caller and restarts the one below. Outside parts, such as permission
 * dialogs, sign-in pages, pushes, notifications, the home screen widget and downloads, are played
 * by their own steps, which keep a pending request in fields until it is answered.
 */
package com.tordabex.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvaVel.MobileAssistant.R;
import com.daimajia.swipe.SwipeLayout;
import com.facebook.internal.WebDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.tordabex.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import shop.ShopServer;

/**
 * Starts the app in Robolectric, phone or tablet, and follows a steps file (see README, "Running the
 * app"). Not a test: surefire only runs it when named, with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Launcher.HomeScreen.class, Launcher.PendingIntents.class})
public class Launcher {

    /** An activity on the stack and the request code its starter waits on (-1 for none). */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        /**
         * Guards stop, so an activity that is already stopped is not paused and stopped a second
         * time; whoever resumes the activity must clear this flag.
         */
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }

        void stop() {
            if (!stopped) {
                controller.pause().stop();
                stopped = true;
            }
        }

        void end() {
            stop();
            // end always stops first, so destroy follows a stopped activity, in lifecycle order.
            controller.destroy();
        }
    }

    // Namespace used to read the android: attributes of the widget provider's XML.
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    // The first entry is the bottom of the stack and the last is the activity in front, which
    // current returns.
    private final List<Entry> stack = new ArrayList<>();
    // The toast last reported, so that settle prints each new toast only once.
    private Toast lastToast;
    // Set when the app asks for runtime permissions; the permission step answers the request and
    // clears it.
    private Intent permissionRequest;
    // An intent started for a result that left the app. signIn answers it with a result delivered
    // to outsideAsker.
    private Intent outsideRequest;
    private Activity outsideAsker;
    // The activity that asked for permissions; it receives the answer.
    private Activity permissionAsker;
    // Id of the widget placed by `widget add`. The other widget steps refuse to act while it is
    // still invalid.
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    // How many download manager requests have already been handled, so each request is fetched
    // once.
    private int downloads;

    @Test
    public void run() throws Exception {
        // -Dlog sends the app's log output to the console.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // Spinners select as on a device: after layout, with the chosen row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // -Dshop names an existing store. When it is empty, a local ShopServer is started on port
        // 0 and seeded by -Dseed, and the port it really got is read back.
        String shopAddress = System.getProperty("shop", "");
        ShopServer shop = null;
        if (shopAddress.isEmpty()) {
            shop = ShopServer.start(0, System.getProperty("seed"));
            shopAddress = "127.0.0.1:" + shop.port();
            System.out.println("Shop stand-in: " + shopAddress + " (login shopadmin, password garden42, protocol no SSL)");
        }
        boolean tablet = Boolean.getBoolean("tablet");
        // Tablet gives a landscape sw600dp configuration, so tablet resources are picked. Phone is
        // a 360 by 640 dp screen; both use xhdpi.
        RuntimeEnvironment.setQualifiers(tablet ? "sw600dp-w1024dp-h768dp-land-xhdpi" : "w360dp-h640dp-xhdpi");
        System.out.println("Device: " + (tablet ? "tablet" : "phone"));
        // Its back camera, for the scanners, and its speaker, for their beep.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, camera);
        // Every media source reports a 200 ms duration and no preparation delay, so the scanners'
        // beep can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Both run before the first activity is built, so they are in place for its setup.
        playServices();
        installed();
        try {
            // -1: the first activity was started for no result.
            stack.add(new Entry(Robolectric.buildActivity(MainActivity.class).setup(), -1));
            settle();
            String steps = System.getProperty("steps", "");
            // Without -Dsteps the run only waits until idle and then prints the screen.
            List<String> lines = steps.isEmpty() ? List.of("wait", "screen")
                    : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8);
            for (String raw : lines) {
                // ${shop} in a line becomes the store address: the local server's address, or the
                // one given with -Dshop.
                String line = raw.trim().replace("${shop}", shopAddress);
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    step(line);
                    // settle after each step reports the toasts, started or finished activities
                    // and downloads the step caused before the next line runs.
                    settle();
                } catch (Throwable e) {
                    // A failing step is printed with its stack trace, and the script goes on with
                    // the next line.
                    System.out.println("  error: " + e);
                    e.printStackTrace(System.out);
                }
            }
        } finally {
            // Only a server this run started is stopped.
            if (shop != null) {
                shop.stop();
            }
        }
    }

    private void step(String line) throws Exception {
        // Splits into at most three parts: command, first argument and the rest. For example "type
        // note a b" gives ["type", "note", "a b"].
        String[] words = line.split("\\s+", 3);
        String command = words[0];
        // arg keeps everything after the command, inner spaces included, for steps whose argument
        // is free text.
        String arg = words.length > 1 ? line.substring(command.length()).trim() : "";
        switch (command) {
            case "click": click(arg, false); break;
            case "longclick": click(arg, true); break;
            case "submit": submit(arg); break;
            case "swipe": swipe(arg); break;
            case "scroll": scroll(arg); break;
            case "date": {
                // date <id-name> <year-month-day>. The month is passed minus one because
                // DatePicker counts months from 0, so month 3 becomes 2.
                View view = findById(words.length > 1 ? words[1] : "");
                String[] date = (words.length > 2 ? words[2] : "").split("-");
                if (!(view instanceof DatePicker) || date.length != 3) {
                    say("error: no date picker " + arg);
                } else {
                    ((DatePicker) view).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
                            Integer.parseInt(date[2]));
                    say("set " + words[1] + " to " + words[2]);
                }
                break;
            }
            case "type": {
                // The rest of the line after the id name is the whole text, spaces included.
                // Without it the field is emptied.
                View view = findById(words.length > 1 ? words[1] : "");
                if (view instanceof EditText) {
                    // edited in place, as the keyboard does, so that the field's error goes
                    Editable text = ((EditText) view).getText();
                    text.replace(0, text.length(), words.length > 2 ? words[2] : "");
                    say("typed into " + words[1]);
                } else {
                    say("error: no text field " + arg);
                }
                break;
            }
            case "select": {
                View view = findById(words.length > 1 ? words[1] : "");
                String text = words.length > 2 ? words[2] : "";
                if (!(view instanceof Spinner)) {
                    say("error: no spinner " + arg);
                    break;
                }
                Spinner spinner = (Spinner) view;
                int count = spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
                int found = -1;
                for (int i = 0; i < count && found < 0; i++) {
                    // Compares with the adapter item's toString, trimmed and ignoring case, so the
                    // script names an entry by its label; the first match wins.
                    if (String.valueOf(spinner.getAdapter().getItem(i)).trim().equalsIgnoreCase(text)) {
                        found = i;
                    }
                }
                if (found < 0) {
                    say("error: " + words[1] + " has no entry " + text);
                } else {
                    spinner.setSelection(found);
                    say("selected " + words[1] + " #" + found + " " + text);
                }
                break;
            }
            case "menu": menu(arg); break;
            case "back": {
                // An open dialog of the current activity takes the back press before the activity
                // does.
                Dialog dialog = topDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                    say("back on the dialog");
                } else {
                    current().onBackPressed();
                    say("back on " + current().getClass().getSimpleName());
                }
                break;
            }
            case "drawer": drawer(); break;
            case "home": {
                // Stops the front activity and sleeps in real time for the argument in ms, 1000 by
                // default. It then restarts and resumes the activity, as leaving for the home
                // screen and coming back would.
                Entry top = stack.get(stack.size() - 1);
                top.stop();
                Thread.sleep(arg.isEmpty() ? 1000 : Long.parseLong(arg));
                top.controller.restart().resume();
                // Cleared so that a later stop really pauses and stops the activity again.
                top.stopped = false;
                say("left the app and came back to " + top.activity().getClass().getSimpleName());
                break;
            }
            case "wait": waitIdle(); break;
            case "screen": screen(); break;
            case "shot": shot(arg.isEmpty() ? "target/shot.png" : arg); break;
            case "permission": permission(arg); break;
            case "scan": scan(arg); break;
            case "start": start(arg); break;
            case "push": push(arg); break;
            case "notification": notification(arg); break;
            case "widget": widget(arg); break;
            case "account": account(arg); break;
            case "signin": signIn(arg); break;
            case "later": later(arg); break;
            default: say("error: unknown step " + command);
        }
    }

    // ---- activities ----

    private Activity current() {
        return stack.get(stack.size() - 1).activity();
    }

    /** Runs what is due on the main thread and follows activities started or finished since. */
    private void settle() {
        // Runs pending main thread work first, so the activity starts and toasts it causes are in
        // place for follow and the toast check.
        ShadowLooper.idleMainLooper();
        follow();
        Toast toast = ShadowToast.getLatestToast();
        // Compared by identity with the toast last reported, so a toast is printed once, not on
        // every settle.
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Fetches any download requests made since the last settle.
        downloads();
    }

    private void follow() {
        // Loops until a pass changes nothing, since one start or finish can lead to another. For
        // example, an activity may finish during its own setup.
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            // Robolectric keeps one list of started activities for the app and all its activities.
            ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
            if (next != null) {
                launch(next.intent, next.requestCode);
                changed = true;
            }
            // Scans a copy of the entries below the top, since entries are removed while scanning.
            // A finished activity below the top is simply ended; no result goes anywhere.
            for (Entry below : new ArrayList<>(stack.subList(0, stack.size() - 1))) {
                if (below.activity().isFinishing()) {
                    stack.remove(below);
                    below.end();
                }
            }
            Entry top = stack.get(stack.size() - 1);
            // isDestroyed leaves out an entry that was already ended, such as the last activity
            // after the app closed.
            if (top.activity().isFinishing() && !top.activity().isDestroyed()) {
                // The shadow keeps the result code and intent set with setResult, so they can
                // still be read after the activity is ended.
                ShadowActivity shadow = shadowOf(top.activity());
                top.end();
                // The last activity stays on the stack, so current still returns something for
                // later steps; the loop stops here.
                if (stack.size() == 1) {
                    say(top.activity().getClass().getSimpleName() + " finished; the app is closed");
                    break;
                }
                stack.remove(top);
                Entry below = stack.get(stack.size() - 1);
                // Restarts the caller, then delivers onActivityResult, then resumes it.
                below.controller.restart();
                below.stopped = false;
                if (top.requestCode >= 0) {
                    // Only a start for a result, with a code of 0 or more, delivers one. The
                    // result intent is parcelled, so the caller reads a copy.
                    shadowOf(below.activity()).callOnActivityResult(top.requestCode, shadow.getResultCode(),
                            parcelled(shadow.getResultIntent()));
                }
                below.controller.resume();
                say("back to " + below.activity().getClass().getSimpleName());
                changed = true;
            }
            // Runs the work the lifecycle calls posted before the next pass checks again.
            ShadowLooper.idleMainLooper();
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        Context context = RuntimeEnvironment.getApplication();
        // A permission request opens no activity here. It is kept until a permission step answers
        // it, and nothing is pushed on the stack.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionRequest = intent;
            permissionAsker = current();
            say("the system asks for " + String.join(", ",
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            return;
        }
        // An explicit intent names its class. An implicit one counts only when it resolves to an
        // activity of this package; any other intent gets no name.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            name = info != null && info.activityInfo != null
                    && context.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo.name : null;
        }
        Class<? extends Activity> type;
        try {
            // An empty name, or a class not in this process, makes forName fail. This is how an
            // intent that leaves the app is told apart.
            type = (Class<? extends Activity>) Class.forName(name == null ? "" : name);
        } catch (ClassNotFoundException e) {
            // Only a start waiting for a result is kept for signIn to answer; a plain outside
            // start is just reported.
            if (requestCode >= 0) {
                outsideRequest = intent;
                outsideAsker = current();
            }
            say("leaves the app: " + intent);
            return;
        }
        // With CLEAR_TOP, the highest entry of the same class and every entry above it are
        // finished and ended, and a fresh instance is built. When no entry matches, nothing is
        // removed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == type) {
                    while (stack.size() > i) {
                        Entry gone = stack.remove(stack.size() - 1);
                        gone.activity().finish();
                        gone.end();
                    }
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            // The activity in front is paused and stopped before the new one is set up.
            stack.get(stack.size() - 1).stop();
        }
        // Built from a parcelled copy, so the new activity shares no objects with the intent the
        // starter made.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, parcelled(intent));
        if (requestCode >= 0) {
            // started for a result, it knows its caller
            shadowOf(controller.get()).setCallingActivity(current().getComponentName());
        }
        // setup takes the activity through create, start, postCreate, resume and visible.
        stack.add(new Entry(controller.setup(), requestCode));
        say("started " + type.getSimpleName());
    }

    /** The intent as another activity gets it from the system: written to a parcel and read back. */
    private static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start before reading; otherwise createFromParcel would read from the
            // end.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Lets the app's own Parcelable or Serializable extras be read back with this class
            // loader.
            copy.setExtrasClassLoader(Launcher.class.getClassLoader());
            return copy;
        } finally {
            // The parcel goes back to the pool whether or not reading succeeded.
            parcel.recycle();
        }
    }

    /** Main thread tasks and the app's background work, until quiet for a while (at most -Dwait ms). */
    private void waitIdle() throws InterruptedException {
        // -Dwait sets the limit in ms, 10000 by default.
        long end = System.currentTimeMillis() + Long.getLong("wait", 10000);
        int quiet = 0;
        // Needs four passes in a row without work. Each pass advances the looper by 100 ms and
        // sleeps 50 ms, so being quiet takes at least about 200 ms of real time.
        while (quiet < 4 && System.currentTimeMillis() < end) {
            // Moves the looper's clock on by 100 ms, running the delayed messages that fall due in
            // that span.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            // Drawing a frame moves on what animates while drawn (the drawer, scrollers).
            View decor = current().getWindow().getDecorView();
            // A decor that has not been laid out, with zero width or height, is skipped, since a
            // bitmap of that size cannot be made.
            if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            settle();
            Thread.sleep(50);
            // Any busy pass sets the count of quiet passes back to zero.
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle() || backgroundBusy();
            quiet = busy ? 0 : quiet + 1;
        }
        // Reaching the limit is only reported, and the script goes on.
        say(quiet >= 4 ? "idle" : "still busy after the wait");
    }

    private static boolean backgroundBusy() {
        // Counts AsyncTask work that is running; tasks still queued do not count here.
        if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return true;
        }
        // Another thread counts as busy while it is runnable with a frame of the app, OkHttp or
        // the shop server in its stack. Waiting or blocked threads, such as an idle pool thread,
        // do not count.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread() || e.getKey().getState() != Thread.State.RUNNABLE) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                String c = frame.getClassName();
                if (c.startsWith("com.tordabex") || c.startsWith("com.PelvaVel") || c.startsWith("okhttp3.")
                        || c.startsWith("shop.")) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- windows and views ----

    /** The current activity's window first, then its dialogs and popups, newest last. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        Activity activity = current();
        // The activity's own window is always index 0; drawer, scan and shot rely on that.
        roots.add(activity.getWindow().getDecorView());
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Another root counts when it is shown and its context unwraps to the current
            // activity, so windows of activities lower on the stack are left out.
            if (root != activity.getWindow().getDecorView() && root.isShown()
                    && activityOf(root.getContext()) == activity) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static Activity activityOf(Context context) {
        // Unwraps themed and other context wrappers, as dialogs and popups use, until an Activity
        // or a non-wrapper is reached. The application gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private Dialog topDialog() {
        // Searched from the end, since newer dialogs come later in the list. A dialog counts only
        // while it is showing and belongs to the current activity.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && activityOf(dialog.getContext()) == current()) {
                return dialog;
            }
        }
        return null;
    }

    private int idOf(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // The app's ids are tried before the framework's, so an app id hides a framework id of the
        // same name; 0 when neither exists.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier(name, "id", "android");
    }

    private static String nameOf(View view) {
        int id = view.getId();
        // Skips ids whose top byte is 0, as View.generateViewId gives, or 1, the framework
        // package. Only the app's own id names are shown.
        if (id == View.NO_ID || (id >>> 24) == 0 || (id >>> 24) == 1) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A shown view by its id name, newest window first. */
    private View findById(String name) {
        // An unknown name gives id 0, which skips the loop and returns null.
        int id = idOf(name);
        List<View> roots = windows();
        // Newest window first, so a dialog's view wins over one with the same id behind it. Within
        // a window, the first view in drawing order wins.
        for (int i = roots.size() - 1; id != 0 && i >= 0; i--) {
            List<View> all = new ArrayList<>();
            collect(roots.get(i), all);
            for (View view : all) {
                if (view.getId() == id) {
                    return view;
                }
            }
        }
        return null;
    }

    /** The shown views of a window, in drawing order. */
    private static void collect(View view, List<View> out) {
        // An invisible or gone view hides its whole subtree, so nothing inside it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static String textOf(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // Falls back to the content description, as for image buttons or empty text views.
        if ((text == null || text.length() == 0) && view.getContentDescription() != null) {
            text = view.getContentDescription();
        }
        // Drops Unicode format characters, such as direction marks, so the script's text compares
        // equal to what is seen on screen.
        return text == null ? "" : text.toString().replaceAll("\\p{Cf}", "").trim();
    }

    /**
     * Clicks (or long-presses) the target, or "<id-name> in the row holding <text>": the view's own
     * listener first, else its row through the list. A hidden or disabled view, or one behind a
     * dialog, is not clicked.
     */
    private void click(String target, boolean longPress) {
        // "<id-name> in the row holding <text>" picks a view within one list row. Anything else is
        // an id name or a visible text.
        String[] inRow = target.split(" in the row holding ", 2);
        View view = inRow.length == 2 ? inRow(inRow[0], inRow[1]) : find(target, longPress);
        // Climbs to what really takes the touch, since the matched view is often a label inside a
        // clickable row.
        View handler = view == null ? null : handler(view, longPress);
        if (handler == null) {
            say("error: nothing to " + (longPress ? "long-press" : "click") + " for " + target);
            return;
        }
        String blocked = blocked(handler);
        if (blocked != null) {
            say("error: " + describe(handler) + " " + blocked + ", not clicked");
            return;
        }
        // A list row usually has no listener of its own, so its click goes through the list. That
        // way the item listener gets the position and id.
        boolean own = longPress ? handler.isLongClickable() : handler.hasOnClickListeners();
        if (!own && handler.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) handler.getParent();
            int position = list.getPositionForView(handler);
            long id = list.getItemIdAtPosition(position);
            if (!longPress) {
                list.performItemClick(handler, position, id);
            } else if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, handler, position, id);
            } else {
                handler.performLongClick();
            }
            say((longPress ? "long-pressed" : "clicked") + " row " + position + " of " + describe(list));
        } else {
            boolean handled = longPress ? handler.performLongClick() : handler.performClick();
            // "(not handled)" is added when performClick or performLongClick reports that nothing
            // handled the event.
            say((longPress ? "long-pressed " : "clicked ") + describe(handler) + (handled ? "" : " (not handled)"));
        }
    }

    /** The view by id name, else the first shown one whose text equals, then contains, the target. */
    private View find(String target, boolean longPress) {
        View view = findById(target);
        // Four passes: 0 equal text on a clickable view, 1 contained text on a clickable view, 2
        // equal text anywhere, 3 contained text anywhere. For example, "Save" first matches a
        // button labelled Save, before a clickable "Save all" or a plain label.
        for (int pass = 0; pass < 4 && view == null; pass++) {
            view = findText(target, pass % 2 == 1, pass < 2, longPress);
        }
        return view;
    }

    /** The view with that id name in the smallest group that also holds the text (a list row). */
    private View inRow(String name, String text) {
        int id = idOf(name);
        // Walks up from the text's view, so the first ancestor holding the id is the smallest
        // group that holds both.
        for (View v = holding(text); v != null && id != 0; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.findViewById(id) != null) {
                return v.findViewById(id);
            }
        }
        return null;
    }

    /** The first shown view whose text equals, else contains, the text. */
    private View holding(String text) {
        View view = findText(text, false, false, false);
        // An exact match beats a contained one, and whether the view can be clicked is ignored.
        return view != null ? view : findText(text, true, false, false);
    }

    /** Why a finger could not reach the view (hidden, disabled, behind a dialog), or null. */
    private String blocked(View view) {
        if (!view.isShown()) {
            return "is hidden";
        }
        if (!view.isEnabled()) {
            return "is disabled";
        }
        Dialog dialog = topDialog();
        List<View> roots = windows();
        // Roots are ordered oldest first, so a root at a lower index than the top dialog's decor
        // lies under it. A root missing from the list gives -1 and also counts as behind.
        if (dialog != null && roots.indexOf(view.getRootView()) < roots.indexOf(dialog.getWindow().getDecorView())) {
            return "is behind a dialog";
        }
        return null;
    }

    /** The first shown view, newest window first, whose text equals (or contains) the target. */
    private View findText(String target, boolean contains, boolean clickable, boolean longPress) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> all = new ArrayList<>();
            collect(roots.get(i), all);
            for (View view : all) {
                String text = textOf(view);
                // Equality is case-sensitive, while containment ignores case; an empty text never
                // counts as containing the target.
                boolean match = contains ? !text.isEmpty() && text.toLowerCase().contains(target.toLowerCase())
                        : text.equals(target);
                // In clickable mode the view also needs a handler for the same kind of press.
                if (match && (!clickable || handler(view, longPress) != null)) {
                    return view;
                }
            }
        }
        return null;
    }

    /** What takes a click (or long press) on the view: the nearest clickable view, or its row in a list. */
    private static View handler(View view, boolean longPress) {
        // Stops at the first view up the tree that is a row of a list other than a Spinner, or
        // that takes the press. Null when nothing up to the root does.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Spinners are left out as lists, so the climb goes on past a spinner's item view to
            // the spinner or further up.
            if ((v.getParent() instanceof AdapterView && !(v.getParent() instanceof Spinner))
                    || (longPress ? v.isLongClickable() : v.isClickable() || v.hasOnClickListeners())) {
                return v;
            }
        }
        return null;
    }

    /** Types the query into the toolbar's search view, opening it first, and submits it. */
    private void submit(String query) {
        // Scans the toolbars of all windows, oldest first, and uses the first visible menu item
        // whose action view is a SearchView.
        for (View root : windows()) {
            List<View> all = new ArrayList<>();
            collect(root, all);
            for (View view : all) {
                Menu menu = view instanceof Toolbar ? ((Toolbar) view).getMenu() : null;
                for (int i = 0; menu != null && i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible() && item.getActionView() instanceof SearchView) {
                        // The item is expanded and the view de-iconified, so the query goes into a
                        // shown field. setQuery with true also submits it to the app's query
                        // listener.
                        item.expandActionView();
                        SearchView search = (SearchView) item.getActionView();
                        search.setIconified(false);
                        search.setQuery(query, true);
                        say("searched for \"" + query + "\" in " + describe(view));
                        return;
                    }
                }
            }
        }
        say("error: no search in the toolbar");
    }

    /** Opens the swipe row that holds the text, showing its hidden buttons. */
    private void swipe(String text) {
        View view = holding(text);
        // Climbs from the text's view to the nearest SwipeLayout that holds it.
        while (view != null && !(view instanceof SwipeLayout)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            say("error: no swipe row holding " + text);
            return;
        }
        ((SwipeLayout) view).open(false, true);
        say("opened the swipe row holding " + text);
    }

    /** Scrolls the list to its end, a screen at a time, as a finger would. */
    private void scroll(String name) {
        View view = findById(name);
        if (view == null) {
            say("error: no list " + name);
            return;
        }
        int screens = 0;
        // Stops at the end of the content or after 100 screens, so an endlessly loading list
        // cannot loop forever.
        while (view.canScrollVertically(1) && screens < 100) {
            // A list uses scrollListBy, so the adapter binds new rows. Any other view scrolls its
            // content by its own height.
            if (view instanceof AbsListView) {
                ((AbsListView) view).scrollListBy(view.getHeight());
            } else {
                view.scrollBy(0, view.getHeight());
            }
            // Runs the layout and loading the scroll triggered before testing for the end again.
            ShadowLooper.idleMainLooper();
            screens++;
        }
        say("scrolled " + describe(view) + " to its end (" + screens + " screens)");
    }

    private void menu(String name) {
        int id = idOf(name);
        // 0 means the name is an id neither of the app nor of the framework.
        if (id == 0) {
            say("error: no id " + name);
            return;
        }
        for (View root : windows()) {
            List<View> all = new ArrayList<>();
            collect(root, all);
            for (View view : all) {
                // Support toolbars, framework toolbars and navigation views are searched window by
                // window; the first menu holding the id performs the action.
                Menu menu = view instanceof Toolbar ? ((Toolbar) view).getMenu()
                        : view instanceof android.widget.Toolbar ? ((android.widget.Toolbar) view).getMenu()
                        : view instanceof NavigationView ? ((NavigationView) view).getMenu() : null;
                if (menu != null && menu.findItem(id) != null) {
                    menu.performIdentifierAction(id, 0);
                    say("chose " + name + " (" + menu.findItem(id).getTitle() + ") in " + describe(view));
                    return;
                }
            }
        }
        // Otherwise the activity's options menu is tried through Robolectric, which reports
        // whether the item was handled.
        boolean done = shadowOf(current()).clickMenuItem(id);
        say((done ? "chose " : "error: not handled: ") + name + " in the options menu");
    }

    /** Opens the side drawer as a swipe would, or closes it when open. */
    private void drawer() {
        List<View> all = new ArrayList<>();
        // Only the activity's own window, index 0, is searched for the drawer.
        collect(windows().get(0), all);
        for (View view : all) {
            if (view instanceof DrawerLayout) {
                DrawerLayout layout = (DrawerLayout) view;
                boolean open = layout.isDrawerOpen(GravityCompat.START);
                if (open) {
                    // false: no animation, so the drawer is in its final state when the step ends.
                    layout.closeDrawer(GravityCompat.START, false);
                } else {
                    layout.openDrawer(GravityCompat.START, false);
                }
                say((open ? "closed " : "opened ") + describe(layout));
                return;
            }
        }
        say("error: no drawer");
    }

    private static String describe(View view) {
        String name = nameOf(view);
        String text = textOf(view);
        // For example, a button with id save and text Save gives Button #save "Save".
        return view.getClass().getSimpleName() + (name != null ? " #" + name : "")
                + (text.isEmpty() ? "" : " \"" + text + "\"");
    }

    private void screen() {
        // Header line: activity class and title. Then comes each window's tree; later windows are
        // dialogs or popups of the activity.
        say("[" + current().getClass().getSimpleName() + "] " + current().getTitle());
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                say("-- window " + i + " --");
            }
            print(roots.get(i), 1);
        }
    }

    /** Each shown text, and each named view without one; indented by the named views above it. */
    private void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = nameOf(view);
        String text = textOf(view);
        // An empty edit field shows its hint in parentheses.
        if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
            text = "(" + ((EditText) view).getHint() + ")";
        }
        CharSequence error = view instanceof TextView ? ((TextView) view).getError() : null;
        // A Spinner counts as a leaf: its inner views are not printed, only the selected item.
        boolean leaf = !(view instanceof ViewGroup) || view instanceof Spinner;
        // A line is printed for any text, for a named leaf, or for a field with an error.
        if (!text.isEmpty() || (name != null && leaf) || error != null) {
            String mark = view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (view instanceof Spinner) {
                Object item = ((Spinner) view).getSelectedItem();
                text = "<" + (item == null ? "" : item) + ">";
            }
            // For example, a checked box with text "Remember" and id remember prints "[x] Remember
            // #remember"; a named view without text prints just "#name".
            System.out.println("  ".repeat(depth) + mark + text + (name == null ? "" : text.isEmpty() ? "#" + name : "  #" + name)
                    + (error == null ? "" : "  (!) " + error));
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            // Children go one level deeper only under a named view without text, which then acts
            // as a heading for them.
            int inner = depth + (name != null && text.isEmpty() ? 1 : 0);
            // A named group without text prints its name on a line of its own, above its children.
            if (name != null && text.isEmpty() && group.getChildCount() > 0 && !leaf) {
                System.out.println("  ".repeat(depth) + "#" + name);
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), inner);
            }
        }
    }

    /** The activity's window, with its dialogs drawn centred on top. */
    private void shot(String file) throws Exception {
        List<View> roots = windows();
        View decor = roots.get(0);
        // Sized from the decor, which must have been laid out; a zero width or height cannot make
        // a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View root : roots.subList(1, roots.size())) {
            canvas.save();
            // Dialogs are drawn centred on the window rather than at their real position. For
            // example, a 600 px wide dialog on a 720 px window starts at x 60.
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + file + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    // ---- the system's and the home screen's part ----

    /** Answers the pending runtime permission request as the system's dialog would. */
    private void permission(String answer) {
        if (!answer.equals("grant") && !answer.equals("deny")) {
            say("error: permission grant or deny, not " + answer);
            return;
        }
        if (permissionRequest == null) {
            say("error: no permission request pending");
            return;
        }
        boolean grant = answer.equals("grant");
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // The app's permission state is changed too, so checkSelfPermission afterwards agrees
            // with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        }
        for (String name : names) {
            // after one denial the system asks the app to explain before it asks again
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(name, !grant);
        }
        Intent request = permissionRequest;
        // Cleared before delivering, so the app can ask again from its result callback.
        permissionRequest = null;
        // Delivered as the result of the request intent to the activity that asked, which Activity
        // turns into onRequestPermissionsResult.
        shadowOf(permissionAsker).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        say((grant ? "granted " : "denied ") + String.join(", ", names) + " to "
                + permissionAsker.getClass().getSimpleName());
    }

    /** The camera preview in front reads the code: its decoder hands the result to the preview, as in a scan. */
    private void scan(String code) throws Exception {
        List<View> all = new ArrayList<>();
        collect(windows().get(0), all);
        for (View view : all) {
            if (view instanceof BarcodeView) {
                // Reads two private fields by name: the decode mode, to refuse while the view is
                // not decoding, and the handler the decoder posts its results to.
                Field mode = BarcodeView.class.getDeclaredField("decodeMode");
                Field decoder = BarcodeView.class.getDeclaredField("resultHandler");
                mode.setAccessible(true);
                decoder.setAccessible(true);
                if (String.valueOf(mode.get(view)).equals("NONE")) {
                    say("error: the camera of " + current().getClass().getSimpleName() + " is not scanning");
                    return;
                }
                // The format follows the code's shape. Exactly 13 digits is EAN-13; up to 40
                // capitals, digits and hyphens is Code 128; anything else is QR. For example,
                // AB-12 is Code 128 and "hello" is QR.
                BarcodeFormat format = code.matches("\\d{13}") ? BarcodeFormat.EAN_13
                        : code.matches("[A-Z0-9-]{1,40}") ? BarcodeFormat.CODE_128 : BarcodeFormat.QR_CODE;
                // Sends the message a successful decode sends, so the view goes through its usual
                // result path on the main thread.
                Message.obtain((Handler) decoder.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                        new BarcodeResult(new Result(code, null, null, format), null)).sendToTarget();
                say("the camera of " + current().getClass().getSimpleName() + " read " + format + " " + code);
                return;
            }
        }
        say("error: no camera preview in " + current().getClass().getSimpleName());
    }

    /** Starts a manifest activity (full name, or after com.tordabex.) with typed extras, as the system does. */
    private void start(String arg) {
        Context context = RuntimeEnvironment.getApplication();
        // The first word is the class; the rest of the line holds the key=value extras.
        String name = arg.split("\\s+")[0];
        // Tried first as given, then under com.tordabex.; only activities listed in the manifest
        // are started.
        for (String candidate : new String[] {name, "com.tordabex." + name}) {
            try {
                context.getPackageManager().getActivityInfo(new ComponentName(context, candidate), 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // NEW_TASK as for a start from outside, and -1 because no activity waits for a result.
            // The extras are typed first.
            launch(new Intent().setClassName(context, candidate).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(typed(extras(arg.substring(name.length())))), -1);
            return;
        }
        say("error: no activity " + name + " in the manifest");
    }

    /** The sign-in service (its stand-in) has a confirmed account with this e-mail and password, made elsewhere. */
    private void account(String arg) {
        String[] words = arg.split("\\s+");
        if (words.length != 2) {
            say("error: account <e-mail> <password>");
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            say("error: the app has a signed-in user; make accounts before signing in");
            return;
        }
        // The task's exception is read straight away; null means the account was made.
        Exception failure = auth.createUserWithEmailAndPassword(words[0], words[1]).getException();
        if (failure == null) {
            // its owner opens the confirmation mail's link
            auth.getCurrentUser().sendEmailVerification();
            // The last mail sent ends with the action code as its final word, and applying that
            // code confirms the address.
            String mail = auth.getSentMails().get(auth.getSentMails().size() - 1);
            auth.applyActionCode(mail.substring(mail.lastIndexOf(' ') + 1));
        }
        // Signed out in every case, so the app starts without a signed-in user.
        auth.signOut();
        say(failure == null ? "the sign-in service has the account " + words[0] : "error: " + failure.getMessage());
    }

    /**
     * The app as installed on a device: it holds the normal permissions it asks for, and its content
     * providers start with its process (Robolectric waits for a first query).
     */
    @SuppressWarnings("unchecked")
    private static void installed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        // Only these three are granted up front; any other requested permission waits for a
        // permission step.
        List<String> normal = List.of(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE);
        for (String permission : app.requestedPermissions) {
            if (normal.contains(permission)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
        }
        for (ProviderInfo provider : app.providers == null ? new ProviderInfo[0] : app.providers) {
            // Each manifest provider is built and created with its ProviderInfo, so its authority
            // answers from the start.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /**
     * The device's Play services and Play Store, signed with the certificate the Play services library checks;
     * Play services answers the binding of its sign-in service (sign-out and revoke-access).
     */
    private static void playServices() throws Exception {
        Field known = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        known.setAccessible(true);
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        // Both packages get the library's own version code, so a version check finds them current.
        for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // Only a bind whose action and package match exactly gets PlayServicesSignIn; other binds
        // are left alone.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.auth.api.signin.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "com.google.android.gms.auth.api.signin.service.SignInService"),
                new PlayServicesSignIn());
    }

    /**
     * The device's side of a Google or Facebook sign-in the app started: the account picker of Play
     * services (that the SDK's SignInHubActivity asked for) or the Facebook login page (the SDK's web
     * dialog) hands back the account of this e-mail (with a name, else the e-mail's first part) and
     * its token, or "cancel" as the user backing out.
     */
    private void signIn(String arg) throws Exception {
        String[] words = arg.split("\\s+", 2);
        // "cancel" as the first word backs out of whichever sign-in is waiting.
        boolean cancel = words[0].equals("cancel");
        String email = words[0];
        // Without a second word, the name is the part of the e-mail before the @.
        String name = words.length > 1 ? words[1] : email.replaceAll("@.*", "");
        // the account's id at the provider: the same for the same e-mail
        String id = String.valueOf(100000000000L + Math.abs((long) email.toLowerCase().hashCode()));
        JSONObject claims = new JSONObject().put("sub", id).put("email", email).put("name", name);
        // Google is answered first, when a GOOGLE_SIGN_IN intent left the app for a result.
        // Otherwise a Facebook web dialog of the current activity is looked for.
        if (outsideRequest != null && "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(outsideRequest.getAction())) {
            Intent data = new Intent();
            if (cancel) {
                data.putExtra("errorCode", CommonStatusCodes.ERROR); // the SDK reads it as cancelled by the user
            } else {
                // iss and aud are added for Google only; aud is the app's google_client_id string.
                claims.put("iss", "https://accounts.google.com").put("aud", current().getString(R.string.google_client_id));
                // Built from JSON, with a token whose claims come from jwt and an expiry one hour
                // (3600 s) from now.
                GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", id).put("tokenId", jwt(claims))
                        .put("email", email).put("displayName", name).put("obfuscatedIdentifier", id)
                        .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                        .put("grantedScopes", new JSONArray().put("openid").put("email").put("profile")).toString());
                // The SignInAccount constructor is not public, so it is opened by reflection.
                Constructor<SignInAccount> signIn = SignInAccount.class.getDeclaredConstructor(String.class,
                        GoogleSignInAccount.class, String.class);
                signIn.setAccessible(true);
                data.putExtra("signInAccount", signIn.newInstance(email, account, id));
            }
            Intent request = outsideRequest;
            outsideRequest = null;
            // The field is cleared first, so a second signIn finds nothing pending. cancel gives
            // RESULT_CANCELED with the error code set above.
            shadowOf(outsideAsker).receiveResult(request, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            say("the Google account picker of Play services " + (cancel ? "was cancelled" : "chose " + email));
            return;
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof WebDialog && dialog.isShowing() && activityOf(dialog.getContext()) == current()) {
                if (cancel) {
                    dialog.cancel();
                    say("the Facebook login page was closed");
                    return;
                }
                WebView page = webViewIn(dialog.getWindow().getDecorView());
                // The page's client first hears that the page finished loading, then gets the
                // redirect.
                shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
                // signed_request carries only the user id, as base64 JSON, after a "local."
                // prefix.
                String signed = Base64.getEncoder().encodeToString(new JSONObject().put("user_id", id).toString()
                        .getBytes(StandardCharsets.UTF_8));
                // the page, once its user has logged in, goes to the SDK's redirect address with the token
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success#access_token="
                        + jwt(claims) + "&expires_in=5184000&granted_scopes=public_profile&signed_request=local."
                        + URLEncoder.encode(signed, "UTF-8"));
                say("the Facebook login page signed in " + email);
                return;
            }
        }
        say("error: no Google or Facebook sign-in is waiting");
    }

    /** A token in the form of a JWT with these claims (its signature part is not checked here). */
    private static String jwt(JSONObject claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // Header, claims and a fixed last part, joined by dots and URL-safe base64 encoded without
        // padding.
        return base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".local";
    }

    private static WebView webViewIn(View view) {
        // Depth first, with children searched before the view itself; the first WebView found
        // wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = webViewIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return (WebView) found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /** Time passes at the sign-in service (its stand-in): the signed-in user's last sign-in is that many minutes older. */
    private void later(String arg) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || !arg.matches("\\d+")) {
            say("error: later <minutes>, with a signed-in user");
            return;
        }
        Field last = FirebaseUser.class.getDeclaredField("lastSignIn");
        last.setAccessible(true);
        // Minutes become ms: for example, 90 subtracts 5,400,000 from lastSignIn.
        last.setLong(user, last.getLong(user) - Long.parseLong(arg) * 60000);
        say("the last sign-in of " + user.getEmail() + " is " + arg + " minutes older");
    }

    /** The messaging host delivers a push with this data to the app's messaging service. */
    @SuppressWarnings("unchecked")
    private void push(String arg) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The messaging event action, limited to this package, resolves to the app's messaging
        // service.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            say("error: no messaging service in the manifest");
            return;
        }
        // Each key=value becomes a string extra, the form push data arrives in.
        Bundle data = extras(arg);
        intent.setClassName(context, info.serviceInfo.name).putExtras(data);
        // Created and given one start command with flags 0 and start id 1.
        ServiceController<? extends Service> service = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(info.serviceInfo.name), intent).create().startCommand(0, 1);
        // A service that stopped itself is destroyed; one still running is left alive.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
        say("delivered a push with " + String.join(", ", data.keySet()) + " to " + info.serviceInfo.name);
    }

    /** Prints the shown notifications and taps the n-th (from 1), as the user does in the shade. */
    private void notification(String arg) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = manager.getActiveNotifications();
        for (int i = 0; i < shown.length; i++) {
            Bundle extras = shown[i].getNotification().extras;
            // Title and text on one line, with inner line breaks shown as " / ".
            say(("#" + (i + 1) + " " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + extras.getCharSequence(Notification.EXTRA_TEXT)).trim().replaceAll("\\s*\n\\s*", " / "));
        }
        // With no number, only the list and a count are printed.
        int n = arg.isEmpty() ? 0 : Integer.parseInt(arg);
        if (n < 1 || n > shown.length) {
            say(arg.isEmpty() ? shown.length + " shown" : "error: no notification " + arg);
            return;
        }
        Notification tapped = shown[n - 1].getNotification();
        if (tapped.contentIntent == null) {
            say("error: notification " + n + " does nothing when tapped");
            return;
        }
        // Sends the content intent. A started activity is then picked up by follow during the next
        // settle.
        tapped.contentIntent.send();
        // The notification is removed only when it asked to be cancelled on tap.
        if ((tapped.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(shown[n - 1].getTag(), shown[n - 1].getId());
        }
        say("tapped notification " + n);
    }

    /**
     * The home screen: `widget add` places the app's widget and starts its configure activity,
     * `widget click <id-name>` taps a view of it, `widget` prints it.
     */
    @SuppressWarnings("unchecked")
    private void widget(String arg) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
        if (arg.equals("add")) {
            // Finds the app's widget providers as receivers of the update broadcast; the first one
            // is placed.
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
            PackageManager packages = context.getPackageManager();
            List<ResolveInfo> providers = packages.queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
            if (providers.isEmpty()) {
                say("error: the app has no widget");
                return;
            }
            ActivityInfo provider = providers.get(0).activityInfo;
            int layout = 0;
            String configure = null;
            XmlResourceParser xml = provider.loadXmlMetaData(packages, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            // Reads initialLayout and configure from the provider's appwidget-provider meta-data
            // element.
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("appwidget-provider")) {
                    layout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
                    configure = xml.getAttributeValue(ANDROID, "configure");
                }
            }
            // Binding the id sends the provider its first update.
            widgetId = home.createWidget((Class<? extends AppWidgetProvider>) Class.forName(provider.name), layout);
            // widgetId now lets the other widget steps reach the placed widget.
            say("placed " + provider.name + " as widget " + widgetId);
            if (configure != null) {
                // A configure activity is started with the new widget id, for no result.
                launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(context, configure)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId), -1);
            }
            return;
        }
        // The widget's inflated view, as the provider's RemoteViews last updated it.
        View view = widgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? null : home.getViewFor(widgetId);
        if (view == null) {
            say("error: no widget placed");
        } else if (arg.isEmpty()) {
            say("widget " + widgetId + ":");
            print(view, 2);
        } else if (arg.startsWith("click ")) {
            // "click " is 6 characters; the rest is the id name.
            View target = view.findViewById(idOf(arg.substring(6).trim()));
            if (target == null) {
                say("error: the widget has no " + arg.substring(6).trim());
            } else {
                target.performClick();
                say("clicked " + describe(target) + " on the widget");
            }
        } else {
            say("error: widget add, widget click <id-name> or widget");
        }
    }

    /** The system's download manager fetches each new request from this machine into target/downloads. */
    private void downloads() {
        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        // downloads carries over between settles, so only requests added since the last call are
        // fetched.
        for (; downloads < manager.getRequestCount(); downloads++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(downloads));
            // Saved under target/downloads by the request's title, so a later download with the
            // same title replaces the earlier file.
            Path file = Paths.get("target", "downloads", String.valueOf(request.getTitle()));
            try {
                if (!"127.0.0.1".equals(request.getUri().getHost())) {
                    throw new IOException("not on this machine");
                }
                Files.createDirectories(file.getParent());
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
                say("download: " + request.getTitle() + " saved as " + file + " (" + Files.size(file) + " bytes)");
            } catch (IOException e) {
                say("download: " + request.getTitle() + " failed: " + e);
            }
        }
    }

    /** key=value words as string extras; a word without '=' goes on with the value before it. */
    private static Bundle extras(String text) {
        Bundle extras = new Bundle();
        String key = null;
        // For example, "title=Low stock id=5" gives title "Low stock" and id "5". A word before
        // any key is dropped.
        for (String word : text.trim().split("\\s+")) {
            int equals = word.indexOf('=');
            // A key is word characters and dots before an '=' that is not the first character.
            if (equals > 0 && word.substring(0, equals).matches("[\\w.]+")) {
                key = word.substring(0, equals);
                extras.putString(key, word.substring(equals + 1));
            } else if (key != null) {
                extras.putString(key, extras.getString(key) + " " + word);
            }
        }
        return extras;
    }

    /** Extras as the app's own intents hand them: an integer an int, true or false a boolean, "quoted" a string. */
    private static Bundle typed(Bundle extras) {
        for (String key : new ArrayList<>(extras.keySet())) {
            String value = extras.getString(key);
            // Only integers of up to nine digits, with no leading zero, become ints, so they
            // always fit. For example, 42 becomes 42, while 007 and 1234567890 stay strings.
            if (value.matches("-?[1-9]\\d{0,8}|0")) {
                extras.putInt(key, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                extras.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                // Quotes force a string and are stripped, so "42" in quotes stays the string 42.
                extras.putString(key, value.substring(1, value.length() - 1));
            }
        }
        return extras;
    }

    /** Robolectric's widget manager applies full updates only; a home screen applies partial ones too. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Applies only the given actions on top of the widget's current view, keeping what
            // earlier updates set.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /** A pending intent keeps a copy of its intent, as on a device (Robolectric keeps the caller's object). */
    @Implements(PendingIntent.class)
    public static class PendingIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            // new Intent(intent) copies it, so later changes to the caller's intent do not reach
            // the pending one.
            return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
        }
    }

    private static void say(String message) {
        // Output lines are indented two spaces, under the "> " echo of their step.
        System.out.println("  " + message);
    }
}
