package br.com.torsabex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * A partida do app com o Robolectric como Android: pede ao gerenciador de pacotes a intent de
 * abertura, como faz um launcher a partir do manifesto, abre essa activity e mostra o que veio.
 * Fica fora dos nomes de teste padrão: roda com `mvn -q test -Dtest=Iniciar`.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    // Abre a activity da intent de abertura do pacote, como o launcher do Android.
    static MainActivity iniciar() {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        try {
            Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            return (MainActivity) Robolectric.buildActivity(cls, i).setup().get();
        } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
    }

    @Test public void iniciar_app() {
        MainActivity a = iniciar();
        System.out.println("URL: " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("User agent: " + a.web.getSettings().getUserAgentString());
        System.out.println("Aparelho: " + (a.isTvMode() ? "TV" : "celular"));
        System.out.println("Orientação pedida: " + a.getRequestedOrientation());
        System.out.println("Build do pacote web: " + a.engineBuild);
    }
}
