/*
 * main uses JUnitCore to run the Session test. Session launches the app, reads standard input one
 * line at a time, passes each line to callOnGLThread and prints the answer or error. After each
 * call it runs the loopers, answers activities the app started, runs the loopers again, and prints
 * the new Lua callbacks. callOnGLThread parses the call text with a small recursive parser and
 * invokes the matching static method by reflection. The tests reuse launch, settle and luaCalls.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mivato.richercasino.Game;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import util.EmptyActivity;
import util.PermissionsActivity;

/**
 * The start: Robolectric hosts the app (EmptyActivity, its permissions granted, then Game), and this
 * class plays the engine's part for Lua. Each line of standard input is a call such as
 * util.LuaJavaBridge.openWebview("https://example.com", "", 800, 600, 1, 1, 7), where a Lua table is
 * written {key=value,...}. The call runs on the GL thread; its answer and every Lua callback are
 * printed.
 */
public class AppStart {
    /**
     * Number of bridge log entries already printed, so printLuaCalls shows each entry only once
     * over the whole session.
     */
    private static int sLuaLogsShown = 0;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the session test passed, so the calling script can check
        // it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Game game = launch();
            System.out.println("Game started; one call a line, e.g. util.LuaJavaBridge.getChannelId()");
            printLuaCalls();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads until end of input; blank lines are skipped without making a call.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    Object answer = callOnGLThread(line.trim());
                    System.out.println("=> " + answer);
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
                // The call may post work and start activities. The first settle lets those starts
                // happen. Answering them may post more work, so there is a second settle before
                // the callbacks are printed.
                settle();
                answerStartedActivities(game);
                settle();
                printLuaCalls();
            }
        }
    }

    /**
     * Launches as a user would, external storage mounted: EmptyActivity, its permissions granted,
     * then Game, resumed.
     */
    public static Game launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity empty = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        // Game is built with the intent that EmptyActivity tried to start, so extras set on that
        // intent reach Game.
        Game game = Robolectric.buildActivity(Game.class, answerStartedActivities(empty)).setup().get();
        settle();
        return game;
    }

    /**
     * Grants what a started PermissionsActivity asks for and hands its result back, answers a started
     * ACTION_GET_CONTENT picker with the file that the setting picker.file names (cancelled when it
     * is unset or empty), prints the other activities that the app started, and returns the last
     * intent that starts Game.
     */
    public static Intent answerStartedActivities(Activity activity) {
        Intent gameIntent = null;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents with no component get an empty target and are matched by their action below.
            String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            // A later Game intent replaces an earlier one, so the last one is returned.
            if (target.equals(Game.class.getName())) {
                gameIntent = intent;
            } else if (target.equals(PermissionsActivity.class.getName())) {
                // The PermissionsActivity is really created, so its own onCreate decides whether
                // to ask; the request it recorded supplies the permissions and the request code.
                PermissionsActivity asker = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
                String[] permissions = shadowOf(asker).getLastRequestedPermission().requestedPermissions;
                // Granting in the shadow application before replying means later permission checks
                // agree with the reply.
                shadowOf(asker.getApplication()).grantPermissions(permissions);
                System.out.println("granted: " + Arrays.toString(permissions));
                int[] grants = new int[permissions.length];
                Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
                asker.onRequestPermissionsResult(shadowOf(asker).getLastRequestedPermission().requestCode, permissions, grants);
                // The asker's result reaches the starting activity as onActivityResult with the
                // request code of the original intent.
                shadowOf(activity).receiveResult(intent, shadowOf(asker).getResultCode(), shadowOf(asker).getResultIntent());
            } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                // Example: running with -Dpicker.file=clip.mp4 answers RESULT_OK with a file: Uri
                // for that path.
                String picked = System.getProperty("picker.file", "");
                if (picked.isEmpty()) {
                    System.out.println("picked: nothing");
                    shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
                } else {
                    System.out.println("picked: " + picked);
                    shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
                }
            } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("started activity: " + intent);
            }
        }
        return gameIntent;
    }

    /**
     * Lets what the app posted to the UI, background and GL threads run, its delays included.
     */
    public static void settle() {
        // Ten rounds. Each round runs every live looper and moves the main looper's clock on by
        // 100 ms, so chains of posts and delays adding up to about one second all run.
        for (int i = 0; i < 10; i++) {
            // Iterates over a copy, because running tasks may create new loopers; loopers whose
            // threads have ended are skipped.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * What Lua was given so far: "call <id> <value>" and "release <id>", as the engine's stand-in logs them.
     */
    public static List<String> luaCalls() {
        List<String> calls = new ArrayList<>();
        // Reads the whole log buffer each time, so the list only grows during a run and callers
        // can index into it by earlier sizes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static void printLuaCalls() {
        List<String> calls = luaCalls();
        for (; sLuaLogsShown < calls.size(); sLuaLogsShown++) {
            System.out.println("lua: " + calls.get(sLuaLogsShown));
        }
    }

    /**
     * Runs one call as luaj does: a static method found by name, whatever its access, on the GL
     * thread.
     */
    public static Object callOnGLThread(String line) throws Exception {
        // Example: for a.B.m(1, "x") the class is a.B, the method is m and the arguments are 1 and
        // "x"; a line with no "(" calls m with no arguments.
        int open = line.indexOf('(');
        String target = open < 0 ? line : line.substring(0, open);
        int dot = target.lastIndexOf('.');
        final Class<?> type = Class.forName(target.substring(0, dot));
        final String name = target.substring(dot + 1);
        final List<Object> args = open < 0 ? new ArrayList<>() : parseArgs(line.substring(open + 1, line.lastIndexOf(')')));
        FutureTask<Object> call = new FutureTask<>(() -> {
            // Uses the first declared method with this name and argument count, whatever its
            // parameter types; inherited methods are not searched.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                    method.setAccessible(true);
                    return method.invoke(null, convert(method.getParameterTypes(), args));
                }
            }
            throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
        });
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(call);
        return call.get(10, TimeUnit.SECONDS);
    }

    private static Object[] convert(Class<?>[] types, List<Object> args) {
        Object[] values = args.toArray();
        for (int i = 0; i < values.length; i++) {
            // Only String parameters are converted. A number given for a String, such as 800,
            // becomes "800"; other values are passed to invoke as parsed.
            if (types[i] == String.class && values[i] != null) {
                values[i] = values[i].toString();
            }
        }
        return values;
    }

    private static List<Object> parseArgs(String text) {
        List<Object> values = new ArrayList<>();
        // A one-element array serves as the shared cursor that every helper moves forward.
        int[] pos = {0};
        while (skipSpaces(text, pos) < text.length()) {
            values.add(parseValue(text, pos));
            // A comma after a value is consumed; values with no comma between them are still read
            // one after another.
            if (skipSpaces(text, pos) < text.length() && text.charAt(pos[0]) == ',') {
                pos[0]++;
            }
        }
        return values;
    }

    private static int skipSpaces(String text, int[] pos) {
        while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) {
            pos[0]++;
        }
        return pos[0];
    }

    /**
     * A "string" (with \" and \\ escapes), a number, true, false, nil or a {key=value,...} table.
     */
    private static Object parseValue(String text, int[] pos) {
        char c = text.charAt(skipSpaces(text, pos));
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            // A backslash is dropped and the next character kept as is, so \" gives a quote and \\
            // gives one backslash; a missing closing quote throws StringIndexOutOfBoundsException.
            for (pos[0]++; text.charAt(pos[0]) != '"'; pos[0]++) {
                if (text.charAt(pos[0]) == '\\') {
                    pos[0]++;
                }
                sb.append(text.charAt(pos[0]));
            }
            pos[0]++;
            return sb.toString();
        }
        if (c == '{') {
            HashMap<String, Object> table = new HashMap<>();
            pos[0]++;
            while (text.charAt(skipSpaces(text, pos)) != '}') {
                // A key is the raw text before the next '=', trimmed; it is not unquoted or
                // parsed.
                int eq = text.indexOf('=', pos[0]);
                String key = text.substring(pos[0], eq).trim();
                pos[0] = eq + 1;
                table.put(key, parseValue(text, pos));
                if (text.charAt(skipSpaces(text, pos)) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return table;
        }
        // A bare word runs to the next comma or closing brace, so a value inside a table stops at
        // the table's own delimiters.
        int end = pos[0];
        while (end < text.length() && ",}".indexOf(text.charAt(end)) < 0) {
            end++;
        }
        String word = text.substring(pos[0], end).trim();
        pos[0] = end;
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        if (word.equals("nil")) {
            return null;
        }
        // Example: "-12" gives Integer -12 and "1.5" gives Double 1.5; a word that is not a number
        // throws NumberFormatException.
        return word.matches("-?\\d+") ? (Object) Integer.valueOf(word) : (Object) Double.valueOf(word);
    }
}
