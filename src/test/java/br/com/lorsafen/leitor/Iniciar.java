/*
 * Prints what the app shows at start rather than asserting anything: it asks the package manager
 * for the launcher intent, builds that activity under Robolectric with the same intent, and walks
 * its view tree.
 */
package br.com.lorsafen.leitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn -q test -Dtest=Iniciar): Robolectric stands in for the device and opens the app
 * from its launcher entry, as Android does, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test
    public void iniciar() throws Exception {
        // Following the launcher intent means the run starts whichever activity the manifest names
        // as the entry.
        Intent abertura = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.com.lorsafen.leitor");
        Class<? extends android.app.Activity> tela = Class.forName(abertura.getComponent().getClassName())
                .asSubclass(android.app.Activity.class);
        // Building with the launch intent itself makes the activity see the same intent Android
        // would hand it.
        android.app.Activity atividade = Robolectric.buildActivity(tela, abertura).setup().get();
        System.out.println(atividade.getClass().getSimpleName() + ":");
        mostrar(atividade.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that prints each button's label and each WebView's last loaded address,
     * then visits a group's children in order.
     */
    private static void mostrar(View v) {
        if (v instanceof Button) System.out.println("  [" + ((Button) v).getText() + "]");
        if (v instanceof WebView) System.out.println("  página: " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) mostrar(((ViewGroup) v).getChildAt(i));
    }
}
