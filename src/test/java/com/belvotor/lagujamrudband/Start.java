/*
 * Runs the app as a scripted session. Each line of the input file becomes a command that taps,
 * clicks, seeks, picks menu entries, presses dialog buttons, waits or restarts through Host, and a
 * block describing the screen is printed after the launch and after every command. run() reads the
 * file and hands each line to run(String[]), which always ends by settling pending work, and then
 * calls print(). The screen report and the one-line error report both go to standard output, so a
 * failing command appears next to the state it left.
 */
package com.belvotor.lagujamrudband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.ColorFilter;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The start: runs the app with Robolectric as its host and reads commands, one a line, from the
 * file that -Dstart.input names (none: just open and close the screen). After each command it
 * prints what the screen shows. See the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Reports from the playlist manager that Host collects; print() shows the ones gathered since
     * the last report and then clears this list, so each is shown once.
     */
    private List<String> managerNews;
    private Host host;
    /**
     * The options menu built by the latest menu command, kept so print() can tell whether the
     * refresh item is spinning; null until the first such command.
     */
    private Menu optionsMenu;

    @Test
    public void run() throws Exception {
        // An empty or absent property gives no commands, so the session is only the launch, one
        // report and finish.
        String input = System.getProperty("start.input", "");
        List<String> lines = input.isEmpty() ? Collections.emptyList()
                : Files.readAllLines(new File(input).toPath(), StandardCharsets.UTF_8);
        host = new Host();
        managerNews = host.playlistManagerReports();
        host.launch();
        print("start");
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and print nothing.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                run(line.split("\\s+"));
            } catch (RuntimeException | AssertionError e) {
                System.out.println("! " + e);
                e.printStackTrace();
            }
            print(line);
        }
        host.finish();
        System.out.println("= stopped");
    }

    private Activity activity() {
        return host.activity();
    }

    private int id(String name) {
        // getIdentifier returns 0 for an unknown name, and that is turned into an exception
        // instead of a lookup that finds no view.
        int id = activity().getResources().getIdentifier(name, "id", activity().getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    private void run(String[] words) {
        String command = words[0];
        // A command given without an argument gets an empty string, so the numeric commands then
        // fail in parsing and run() reports the error.
        String arg = words.length > 1 ? words[1] : "";
        switch (command) {
            case "tap":
                host.row(Integer.parseInt(arg)).performClick();
                break;
            case "click":
                activity().findViewById(id(arg)).performClick();
                break;
            case "seek": {
                SeekBar seekBar = (SeekBar) activity().findViewById(id("seekbar"));
                seekBar.setProgress(Integer.parseInt(arg));
                // setProgress alone reaches the listener with fromUser false, so the listener is
                // also called with true to act as a user drag.
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(arg), true);
                break;
            }
            case "menu": {
                // A fresh menu is built and prepared for each command, so items the activity shows
                // or hides by state are current before the id is looked up.
                optionsMenu = new MenuBuilder(activity());
                activity().onCreateOptionsMenu(optionsMenu);
                activity().onPrepareOptionsMenu(optionsMenu);
                MenuItem item = optionsMenu.findItem(id(arg));
                if (item == null) {
                    throw new IllegalArgumentException("no menu item " + arg);
                }
                activity().onOptionsItemSelected(item);
                break;
            }
            case "context": {
                Menu menu = host.openContextMenu(host.row(Integer.parseInt(arg)));
                for (int i = 0; i < menu.size(); i++) {
                    // Prints each entry with its group id, which is the number the pick command
                    // takes.
                    System.out.println("  [" + menu.getItem(i).getGroupId() + "] " + menu.getItem(i).getTitle());
                }
                break;
            }
            case "pick":
                if (!host.pick(Integer.parseInt(arg))) {
                    System.out.println("! no entry " + arg);
                }
                break;
            case "button": {
                Dialog dialog = host.dialog();
                int which = "positive".equals(arg) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
                // The support and framework AlertDialog classes are unrelated, so each needs its
                // own cast; any argument other than positive presses the negative button.
                if (dialog instanceof android.support.v7.app.AlertDialog) {
                    ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
                } else if (dialog instanceof AlertDialog) {
                    ((AlertDialog) dialog).getButton(which).performClick();
                } else {
                    throw new IllegalStateException("no dialog with buttons");
                }
                break;
            }
            case "back":
                // Back cancels an open dialog first and reaches the activity only when none is
                // shown.
                if (host.dialog() != null) {
                    host.dialog().cancel();
                } else {
                    activity().onBackPressed();
                }
                break;
            case "wait":
                host.waitFor(Long.parseLong(arg));
                break;
            case "restart":
                host.restart();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
        // Settling after every command lets the work the command posted finish before print()
        // reads the screen.
        host.settle();
    }

    private String text(String name) {
        TextView view = (TextView) activity().findViewById(id(name));
        // A view absent from the current layout yields an empty text.
        return view == null ? "" : view.getText().toString();
    }

    private void print(String after) {
        Activity activity = activity();
        StringBuilder out = new StringBuilder("= after " + after + "\n");
        out.append("title: ").append(activity.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(id("recycler"));
        // The loop reads only the rows the list holds as children, so Host.layOut comes first; the
        // printed number is each row's layout position.
        Host.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("  row ").append(list.getChildLayoutPosition(row)).append(": ")
                    .append(((TextView) row.findViewById(id("item_title"))).getText()).append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(id("seekbar"));
        out.append("track: ").append(text("track_title")).append('\n');
        // A hidden current time prints as four spaces, so the line keeps the width of 0:00.
        out.append("time: ").append(activity.findViewById(id("time_current")).getVisibility() == View.VISIBLE
                ? text("time_current") : "    ").append(" / ").append(text("time_total"))
                .append("  seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(seekBar.isEnabled() ? "" : " (disabled)").append('\n');
        ImageView repeat = (ImageView) activity.findViewById(id("indicator_repeat"));
        // The tint of the play button serves as the active colour: a mode indicator is on when its
        // colour filter equals it, and repeat reads one or all by the drawable resource it was
        // created from.
        ColorFilter active = ((ImageView) activity.findViewById(id("play"))).getColorFilter();
        out.append("modes: shuffle ").append(Objects.equals(active,
                ((ImageView) activity.findViewById(id("indicator_shuffle"))).getColorFilter()) ? "on" : "off")
                .append(", repeat ").append(!Objects.equals(active, repeat.getColorFilter()) ? "off"
                        : shadowOf(repeat.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp
                        ? "one" : "all").append('\n');
        out.append("controls:");
        for (String control : new String[]{"indicator_shuffle", "prev", "play", "pause", "next", "indicator_repeat"}) {
            if (activity.findViewById(id(control)).getVisibility() == View.VISIBLE) {
                out.append(' ').append(control);
            }
        }
        out.append('\n');
        if (optionsMenu != null && optionsMenu.findItem(id("refresh")) != null) {
            out.append("refresh: ").append(optionsMenu.findItem(id("refresh")).getActionView() != null
                    ? "spinning" : "idle").append('\n');
        }
        Dialog dialog = host.dialog();
        if (dialog != null) {
            out.append("dialog:");
            if (dialog instanceof ProgressDialog) {
                out.append(" (progress)");
            }
            appendTexts(dialog.getWindow().getDecorView(), out);
            out.append('\n');
        }
        List<Toast> toasts = host.shadowApp.getShownToasts();
        // toastsSeen counts the toasts already reported, so a toast prints once; when several
        // appear within one command, only the latest text is printed.
        if (toasts.size() > host.toastsSeen) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        host.toastsSeen = toasts.size();
        Intent started;
        // Drains every activity started since the last report, skipping the permission request
        // intents that requestPermissions starts.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue;
            }
            out.append("intent: ").append(started.getAction());
            Bundle extras = started.getExtras();
            if (extras != null && extras.containsKey(Intent.EXTRA_TEXT)) {
                out.append(" \"").append(extras.getString(Intent.EXTRA_TEXT)).append('"');
            }
            out.append('\n');
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            if (sound != null) {
                // The number printed is the RingtoneManager type constant, not a name.
                out.append("default sound ").append(type).append(": ").append(sound).append('\n');
            }
        }
        if (!managerNews.isEmpty()) {
            out.append("playlist manager: ").append(String.join(", ", managerNews)).append('\n');
            managerNews.clear();
        }
        try {
            // An IOException means the map was never saved, and the line is left out; otherwise
            // each adapter item whose uri the map holds is listed by title.
            AudioCacheMap saved = AudioCacheMap.load(activity, "audio_cache.dat");
            out.append("audio_cache.dat downloaded:");
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                AudioItem item = ((AudioItemListAdapter) list.getAdapter()).getItem(i);
                if (saved.isCached(item.uri)) {
                    out.append(' ').append(item.title);
                }
            }
            out.append('\n');
        } catch (IOException e) {
            // Not saved yet.
        }
        File cacheFolder = new File(AudioCacheMap.EMPTY.getCacheFolder());
        // list() gives null when the folder does not exist, which prints nothing.
        String[] cached = cacheFolder.list();
        if (cached != null && cached.length > 0) {
            out.append("cache folder: ").append(String.join(", ", cached)).append('\n');
        }
        System.out.print(out);
    }

    /**
     * Walks the view tree depth first and skips a hidden view together with all its children; each
     * nonempty text is bracketed, with its line breaks turned into | so that a dialog fits on one
     * line.
     */
    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText().toString().replace("\n", " | ")).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
