/*
 * Drives MainActivity under Robolectric and checks its WebView through shadows: the start page and
 * JavaScript bridge, which URLs stay in the WebView and which go to other apps, the back key,
 * downloads and the file picker. Each test gets a fresh activity from abrir, which finds the
 * WebView by walking the decor view with Tela.achar. The clients and download listener the
 * activity installs are taken off the WebView's shadow and called directly, as the WebView itself
 * would. SombraDoSeletor replaces FileChooserParams.parseResult so that picker results can reach
 * the page's callback.
 */
package br.com.lorsafen.leitor;

import static br.com.lorsafen.leitor.Tela.achar;
import static br.com.lorsafen.leitor.Tela.pedido;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The Controle site's jobs in MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SiteTest.SombraDoSeletor.class)
public class SiteTest {
    private static final String HOME = "https://www.aurora-contas.example/app/controle";
    private MainActivity tela;
    private WebView site;

    /** Does the WebView provider's part, which Robolectric lacks: the picked file, null on a cancel. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class SombraDoSeletor {
        @Implementation
        protected static Uri[] parseResult(int resultado, Intent dados) {
            // A cancel arrives with a null Intent, so this yields null, which the last test
            // expects the page's callback to receive.
            return resultado == Activity.RESULT_OK && dados != null ? new Uri[]{dados.getData()} : null;
        }
    }

    @Before
    public void abrir() {
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A null text matches the first WebView found, whatever it shows.
        site = achar(tela.getWindow().getDecorView(), WebView.class, null);
    }

    @Test
    public void abreOControleComAPonte() {
        assertNotNull(achar(tela.getWindow().getDecorView(), Button.class, "Ler nota (QR Code)"));
        assertEquals(HOME, shadowOf(site).getLastLoadedUrl());
        assertTrue(site.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(site).getJavascriptInterface("NexusApp"));
        // Loading a blank page first means the next check passes only if the Controle button loads
        // HOME again.
        site.loadUrl("about:blank");
        achar(tela.getWindow().getDecorView(), Button.class, "Controle").performClick();
        assertEquals(HOME, shadowOf(site).getLastLoadedUrl());
    }

    @Test
    public void linksDeForaSaemDoApp() {
        WebViewClient cliente = shadowOf(site).getWebViewClient();
        // False means the WebView keeps the page, so an upper-case host still counts as the site's
        // own.
        assertFalse(cliente.shouldOverrideUrlLoading(site, pedido("https://WWW.aurora-contas.example/app/x")));
        // The second URL has the site's host but plain http, so the scheme must match as well as
        // the host.
        for (String fora : new String[]{"https://www.example.com/", "http://www.aurora-contas.example/app"}) {
            assertTrue(cliente.shouldOverrideUrlLoading(site, pedido(fora)));
            Intent saida = shadowOf(tela).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, saida.getAction());
            assertEquals(fora, saida.getDataString());
        }
        // With activity checks on, no app resolves the sem-app scheme; the client must still
        // report the URL handled, and the WebView must stay on HOME.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(cliente.shouldOverrideUrlLoading(site, pedido("sem-app://x")));
        assertEquals(HOME, shadowOf(site).getLastLoadedUrl());
    }

    @Test
    public void voltarPercorreOSiteEDepoisFecha() {
        // Back first steps through the WebView's history and finishes the activity only when that
        // history is empty.
        shadowOf(site).setCanGoBack(true);
        tela.onBackPressed();
        assertEquals(1, shadowOf(site).getGoBackInvocations());
        assertFalse(tela.isFinishing());
        shadowOf(site).setCanGoBack(false);
        tela.onBackPressed();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void baixaSoDoProprioSite() {
        String url = "https://www.aurora-contas.example/api/v1/extrato.pdf";
        // The session cookie is set for the download URL so that the queued request can be checked
        // for it.
        CookieManager.getInstance().setCookie(url, "sessao=abc");
        // A file from another host must not be queued, which is why the count below is one.
        shadowOf(site).getDownloadListener().onDownloadStart("https://outro.example/a.pdf", "UA", null, "application/pdf", 1);
        // The title comes from the quoted filename in Content-Disposition, here extrato.pdf.
        shadowOf(site).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"extrato.pdf\"", "application/pdf", 1);
        DownloadManager dm = (DownloadManager) tela.getSystemService(Activity.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request pedido = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(pedido).getUri());
        assertEquals("extrato.pdf", shadowOf(pedido).getTitle());
        assertTrue(shadowOf(pedido).getRequestHeaders().toString().contains("sessao=abc"));
        assertTrue(shadowOf(pedido).getRequestHeaders().toString().contains("UA"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Baixando extrato.pdf."));
    }

    @Test
    public void entradaDeArquivoRecebeAEscolha() {
        // Each slot starts as a one-item array, not null, so a null seen later proves the callback
        // was called with null.
        Uri[][] respostas = new Uri[3][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        for (int i = 0; i < 3; i++) {
            int n = i;
            respostas[i] = new Uri[]{Uri.EMPTY};
            ValueCallback<Uri[]> resposta = v -> respostas[n] = v;
            // Three choosers open in a row; opening a new one answers the pending callback with
            // null, so only the third is left waiting for the result.
            assertTrue(shadowOf(site).getWebChromeClient().onShowFileChooser(site, resposta, params));
        }
        assertNull(respostas[0]);
        assertNull(respostas[1]);
        Uri arquivo = Uri.parse("content://docs/recibo.pdf");
        Intent seletor = shadowOf(tela).getNextStartedActivityForResult().intent;
        shadowOf(tela).receiveResult(seletor, Activity.RESULT_OK, new Intent().setData(arquivo));
        assertArrayEquals(new Uri[]{arquivo}, respostas[2]);

        respostas[0] = new Uri[]{Uri.EMPTY};
        shadowOf(site).getWebChromeClient().onShowFileChooser(site, v -> respostas[0] = v, params);
        // 7001 is the request code the activity uses for the picker, which receiveResult needs to
        // route the result back.
        assertEquals(7001, shadowOf(tela).getNextStartedActivityForResult().requestCode);
        // A cancel must still answer the page, with null, so it can open the chooser again.
        shadowOf(tela).receiveResult(seletor, Activity.RESULT_CANCELED, null);
        assertNull(respostas[0]);
    }
}
