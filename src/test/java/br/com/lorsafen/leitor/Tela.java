package br.com.lorsafen.leitor;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.util.Map;

/** What the tests read off a screen: its views by kind and text, and the WebView's requests. */
abstract class Tela {
    /** The first view of the kind whose text starts with texto (any text when null). */
    static <T extends View> T achar(View v, Class<T> tipo, String texto) {
        if (tipo.isInstance(v) && (texto == null || ((TextView) v).getText().toString().startsWith(texto)))
            return tipo.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T achado = achar(((ViewGroup) v).getChildAt(i), tipo, texto);
            if (achado != null) return achado;
        }
        return null;
    }

    static String textos(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
