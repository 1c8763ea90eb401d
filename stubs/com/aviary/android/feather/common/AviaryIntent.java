/*
 * Stand-in for the Aviary SDK's AviaryIntent (the SDK is discontinued and cannot be had). The real
 * call builds the intent of the SDK's content-delivery start-up service. The editor stand-in needs
 * no start-up, so the intent names a component that no app declares: startService starts nothing
 * and returns null. It checks no API key.
 */
package com.aviary.android.feather.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class AviaryIntent {

    private AviaryIntent() {
    }

    public static Intent createCdsInitIntent(Context context, String apiKey, String billingKey) {
        return new Intent().setComponent(new ComponentName(context, AviaryIntent.class.getName()));
    }
}
