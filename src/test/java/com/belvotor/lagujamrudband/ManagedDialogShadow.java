/*
 * Wraps two managed-dialog calls of ShadowActivity. Each looks the dialog up by id, acts on it
 * only if it already exists, then hands over to the inherited method, so creating, caching and
 * forgetting dialogs stay as Robolectric does them.
 */
package com.belvotor.lagujamrudband;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android prepares a managed dialog (onPrepareDialog) each time it is shown, and removeDialog
 * dismisses it; Robolectric's ShadowActivity prepares it only when it creates it and removes it
 * without dismissing. This shadow does both as Android does.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected on Activity, so it is reached by reflection. A dialog
            // not yet created is skipped because super prepares it on creation, so each show
            // prepares it once.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // Dismissing before super forgets the id takes the dialog off screen, so Host.dialog()
            // stops returning it.
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
