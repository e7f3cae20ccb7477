package com.norravo.picwriter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.Button;

import com.norravo.picwriter.drawop.DrawOperations;

/**
 * Manages the UI elements of the toolbar and options menu.
 *
 * The toolbar is the permanent row of buttons at the bottom of the screen, these are (in order from
 * left): <i>load</i>, <i>save</i>, <i>rectangle</i>, <i>ellipse</i>, <i>lines</i>, <i>draw</i>,
 * <i>text</i>, <i>undo</i>, <i>redo</i> and <i>share</i>. Some of them become disabled depending
 * on app state.
 *
 * The OptionsMenu is the menu that unfolds at the right side of the toolbar. Of its items,
 * only <i>rotate</i> is managed here.
 *
 * This class does not know the toolbar, only the buttons and the menu that are passed as
 * parameters. It also knows DrawOperations because it needs to determine if and what drawing
 * operations are currently present in order to enable the UI elements. It also needs a
 * reference to the PictureView UI element since the states of the buttons follow the status
 * of it.
 */
public class ToolbarController {
    private DrawOperations mDrawOperations;
    private PictureView mPictureView;
    private Menu mMenu;
    private Activity mActivity;
    /**
     * Indexed by ButtonName ordinal. The constructor's button parameters, this array and the enum
     * must stay in the same order.
     */
    private Button mButtons[];
    private RotateMenuItemState mRotateMenuItemState;



    public enum RotateMenuItemState {
        ENABLED,
        DISABLED
    }



    private enum ButtonName {
        LOAD,
        SAVE,
        RECTANGLE,
        CIRCLE,
        LINE,
        GESTURE,
        TEXT,
        UNDO,
        REDO,
        SHARE
    }



    public ToolbarController(DrawOperations   aDrawOperations,
                             PictureView aPictureView,
                             Menu            aMenu,
                             Activity        aActivity,
                             Button          aLoadBtn,
                             Button          aSaveBtn,
                             Button          aRectangleBtn,
                             Button          aCircleBtn,
                             Button          aLineBtn,
                             Button          aGestureBtn,
                             Button          aTextBtn,
                             Button          aUndoBtn,
                             Button          aRedoBtn,
                             Button          aShareBtn) {
        mDrawOperations = aDrawOperations;
        mPictureView     = aPictureView;
        mMenu           = aMenu;
        mActivity       = aActivity;

        mButtons = new Button[]{
                aLoadBtn,
                aSaveBtn,
                aRectangleBtn,
                aCircleBtn,
                aLineBtn,
                aGestureBtn,
                aTextBtn,
                aUndoBtn,
                aRedoBtn,
                aShareBtn
        };

        // Stays DISABLED until evaluate() runs for the first time.
        mRotateMenuItemState = RotateMenuItemState.DISABLED;
    }



    /**
     * Returns the current state of the <i>Rotate</i> OptionsMenu item.
     */
    public RotateMenuItemState getRotateMenuItemState() {
        return mRotateMenuItemState;
    }



    /**
     * Method to adjust the UI elements based on instance state.
     */
    public void evaluate() {
        // There are four states. With no bitmap, only load is enabled. With operations present,
        // save and undo are enabled, while share and rotate are disabled. With only redo
        // operations, or with none at all, save and undo are disabled, while share and rotate are
        // enabled. Redo follows hasRedoOperations in every state that has a bitmap.
        if (!mPictureView.hasBitmap()) {
            enableButton (ButtonName.LOAD);
            disableButton(ButtonName.SAVE);
            disableButton(ButtonName.RECTANGLE);
            disableButton(ButtonName.CIRCLE);
            disableButton(ButtonName.LINE);
            disableButton(ButtonName.GESTURE);
            disableButton(ButtonName.TEXT);
            disableButton(ButtonName.UNDO);
            disableButton(ButtonName.REDO);
            disableButton(ButtonName.SHARE);
            mRotateMenuItemState = RotateMenuItemState.DISABLED;
        } else if (mDrawOperations.hasOperations()) {
            enableButton(ButtonName.LOAD);
            enableButton(ButtonName.SAVE);
            enableButton(ButtonName.RECTANGLE);
            enableButton(ButtonName.CIRCLE);
            enableButton(ButtonName.LINE);
            enableButton(ButtonName.GESTURE);
            enableButton(ButtonName.TEXT);
            enableButton(ButtonName.UNDO);
            disableButton(ButtonName.SHARE);
            mRotateMenuItemState = RotateMenuItemState.DISABLED;

            if (mDrawOperations.hasRedoOperations()) {
                enableButton(ButtonName.REDO);
            } else {
                disableButton(ButtonName.REDO);
            }
        } else if (mDrawOperations.hasRedoOperations()) {
            enableButton(ButtonName.LOAD);
            disableButton(ButtonName.SAVE);
            enableButton(ButtonName.RECTANGLE);
            enableButton(ButtonName.CIRCLE);
            enableButton(ButtonName.LINE);
            enableButton(ButtonName.GESTURE);
            enableButton(ButtonName.TEXT);
            disableButton(ButtonName.UNDO);
            enableButton(ButtonName.REDO);
            enableButton(ButtonName.SHARE);
            mRotateMenuItemState = RotateMenuItemState.ENABLED;
        } else {
            enableButton(ButtonName.LOAD);
            disableButton(ButtonName.SAVE);
            enableButton(ButtonName.RECTANGLE);
            enableButton(ButtonName.CIRCLE);
            enableButton(ButtonName.LINE);
            enableButton(ButtonName.GESTURE);
            enableButton(ButtonName.TEXT);
            disableButton(ButtonName.UNDO);
            disableButton(ButtonName.REDO);
            enableButton(ButtonName.SHARE);
            mRotateMenuItemState = RotateMenuItemState.ENABLED;
        }

        // Forces the options menu to be rebuilt so that it can pick up the new rotate state.
        mActivity.invalidateOptionsMenu();
    }



    /**
     * MULTIPLY also multiplies alpha, so an alpha of 0x80 draws the icon at about half opacity.
     * The white color channels leave the icon's colors unchanged.
     */
    private void disableButton(ButtonName aButtonName) {
        Button aButton = mButtons[aButtonName.ordinal()];
        applyFilter(aButton, 0x80ffffff);
        aButton.setEnabled(false);
    }



    /**
     * All-ones white under MULTIPLY leaves the icon exactly as drawn.
     */
    private void enableButton(ButtonName aButtonName) {
        Button aButton = mButtons[aButtonName.ordinal()];
        applyFilter(aButton, 0xffffffff);
        aButton.setEnabled(true);
    }



    /**
     * Index 1 of getCompoundDrawables() is the top drawable, so every button must have a top icon.
     * Setting it again with its intrinsic bounds makes the button show the filtered drawable.
     */
    private void applyFilter(Button aButton, int aColor) {
        Drawable aDrawable = aButton.getCompoundDrawables()[1];
        aDrawable.setColorFilter(aColor, PorterDuff.Mode.MULTIPLY);
        aButton.setCompoundDrawablesWithIntrinsicBounds(null, aDrawable, null, null);
    }
}
