/*
 * Creates preset alert dialog builders with a title, a message or both, taken from string
 * resources. It can build either the framework AlertDialog or the support-library one. Every
 * create method starts a fresh builder, so no settings carry over from an earlier call. The
 * builder is returned for the caller to add buttons, create and show.
 */
package it.selretra.app.widgets;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogBuilder {
    private Context context;
    private AlertDialog.Builder builder;
    private android.support.v7.app.AlertDialog.Builder materialBuilder;

    public DialogBuilder(final Context context) {
        this.context = context;
    }

    /**
     * With setCancelable(false), neither the back key nor a touch outside closes dialogs from this
     * builder, so their buttons are the only way out.
     */
    private AlertDialog.Builder newBuilder() {
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        return builder;
    }

    public final AlertDialog.Builder createWithTitleAndMessage(final int title,
                                                         final int message) {
        builder = newBuilder();
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }

    public final AlertDialog.Builder createWithTitle(final int title) {
        builder = newBuilder();
        builder.setTitle(title);
        return builder;
    }

    public final AlertDialog.Builder createWithMessage(final int message) {
        builder = newBuilder();
        builder.setMessage(message);
        return builder;
    }

    /**
     * Same non-cancelable setup as newBuilder, but using the support-library builder.
     */
    private android.support.v7.app.AlertDialog.Builder newMaterialBuilder() {
        materialBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        materialBuilder.setCancelable(false);
        return materialBuilder;
    }

    public final android.support.v7.app.AlertDialog.Builder createMaterialWithTitleAndMessage(final int title, final int message) {
        materialBuilder = newMaterialBuilder();
        materialBuilder.setTitle(title);
        materialBuilder.setMessage(message);
        return materialBuilder;
    }

    public final android.support.v7.app.AlertDialog.Builder createMaterialWithTitle(final int title) {
        materialBuilder = newMaterialBuilder();
        materialBuilder.setTitle(title);
        return materialBuilder;
    }

    public final android.support.v7.app.AlertDialog.Builder createMaterialWithMessage(final int message) {
        materialBuilder = newMaterialBuilder();
        materialBuilder.setMessage(message);
        return materialBuilder;
    }

}
