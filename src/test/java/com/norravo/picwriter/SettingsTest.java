/*
 * Opens the settings screen from the main screen's toolbar menu, builds SettingsActivity from the
 * captured intent, and works its preference list by clicking rows and the buttons of the dialogs
 * they open. The list holds three rows in the order colour, line thickness and text size, and each
 * test reads its results from preference summaries, the default shared preferences or pixels drawn
 * on the main screen.
 */
package com.norravo.picwriter;

import static com.norravo.picwriter.MainActivityTest.assertWhite;
import static com.norravo.picwriter.MainScreen.GREEN;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.SeekBar;

import com.norravo.picwriter.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen, opened from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Opaque red in ARGB, compared with exact pixel values since the screen is not a JPEG.
     */
    private static final int RED = 0xFFFF0000;

    @Test
    public void colourAndLineThicknessChosenInSettingsGoToTheNextRectangle() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture();
        PreferenceFragment settings = openSettings(screen);
        // Row positions used below follow this order: 0 colour, 1 line thickness, 2 text size.
        assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
        assertEquals("Line thickness is 5", settings.findPreference("line_thickness").getSummary());
        assertEquals("Text size is 45", settings.findPreference("text_size").getSummary());

        AlertDialog colour = openRow(settings, 0);
        colour.findViewById(R.id.color_picker_red).performClick();
        pressOk(colour);
        AlertDialog thickness = openRow(settings, 1);
        ((SeekBar) thickness.findViewById(R.id.value_slider)).setProgress(19);
        pressOk(thickness);
        assertEquals("Line thickness is 20", settings.findPreference("line_thickness").getSummary());

        // 20 display pixels on a 470x320 display are 17 on the 400x300 picture.
        screen.click(R.id.buttonRectangle).tap(20, 20);
        assertEquals(RED, screen.pixel(170, 150));
        assertEquals(RED, screen.pixel(163, 150));
        assertWhite(screen.pixel(160, 150));
    }

    @Test
    public void aQuickColourEqualToTheSlidersIsStoredOpaque() {
        PreferenceFragment settings = openSettings(MainScreen.start());
        AlertDialog colour = openRow(settings, 0);
        colour.findViewById(R.id.color_picker_green).performClick();
        pressOk(colour);
        // Picking the quick colour must store it with full alpha, 0xFF00FF00, not just the RGB
        // part.
        assertEquals(0xFF00FF00, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("color", 0));
    }

    @Test
    public void cancelGoesBackToTheStoredColourAndTextSize() {
        PreferenceFragment settings = openSettings(MainScreen.start());
        AlertDialog colour = openRow(settings, 0);
        colour.findViewById(R.id.color_picker_red).performClick();
        // Cancel after choosing red must leave the stored colour and the preview unchanged.
        colour.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreen.idle();
        ListView list = settings.getView().findViewById(android.R.id.list);
        assertEquals(GREEN, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.color_picker_preview_widget)
                .getBackground()).getColor());
        // Pressing OK on a reopened, untouched dialog would store red if cancel had left red in
        // the dialog, so this checks the dialog is reset to the stored value.
        pressOk(openRow(settings, 0));
        AlertDialog size = openRow(settings, 2);
        ((SeekBar) size.findViewById(R.id.value_slider)).setProgress(80);
        size.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreen.idle();
        pressOk(openRow(settings, 2));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(GREEN, preferences.getInt("color", 0));
        assertEquals(45, preferences.getInt("text_size", 0));
    }

    private static PreferenceFragment openSettings(MainScreen screen) {
        ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference fragment fills android.R.id.content, so it is found there.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static AlertDialog openRow(PreferenceFragment settings, int position) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Clicking a row with its view, position and id opens that preference's dialog, which is
        // then the latest dialog.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        MainScreen.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
    }
}
