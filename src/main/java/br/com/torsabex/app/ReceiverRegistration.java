package br.com.torsabex.app;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/** Isola a chamada de registerReceiver com flags (API 33) em um lugar só. */
final class ReceiverRegistration {
    private ReceiverRegistration() {}

    static Intent register(MainActivity a, BroadcastReceiver r, IntentFilter f, int flags) {
        return a.registerReceiver(r, f, flags);
    }
}
