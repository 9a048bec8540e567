/*
 * Walks a receipt through MainActivity under Robolectric: the Ler nota button, the scanner's
 * answer, the consultation dialog and its WebView, then the review dialog and the upload. The
 * scanner's answer is handed back through receiveResult. The page is faked by calling the
 * consultation WebView's client and answering the extraction callback with a JSON string, an empty
 * page or the pagina.json fixture from NotaTest. The upload runs as JavaScript in the main site
 * WebView, and its outcome comes back through the NexusApp bridge, called here by reflection.
 */
package br.com.lorsafen.leitor;

import static br.com.lorsafen.leitor.Tela.achar;
import static br.com.lorsafen.leitor.Tela.pedido;
import static br.com.lorsafen.leitor.Tela.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A receipt from scan to upload, through MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class LeituraTest {
    /**
     * A QR as scanned: http, and a p= that starts with the 44-digit key and goes on with
     * pipe-separated fields that normalize must keep.
     */
    private static final String QR = "http://www.nfce.fazenda.sp.gov.br/qrcode?p=35240312345678000190650010000012341000012345|2|1|1|ABC";
    private MainActivity tela;

    @Before
    public void abrir() {
        // A fresh activity per test, so each scan starts from the main screen.
        tela = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Scans qr as the scanner hands it back and gives the dialog that opened, if any. */
    private Dialog escanear(String qr) {
        achar(tela.getWindow().getDecorView(), Button.class, "Ler nota").performClick();
        // The scan is started for a result, so the reply must be handed back against this same
        // intent.
        Intent pedidoScan = shadowOf(tela).getNextStartedActivityForResult().intent;
        // SCAN_RESULT is the extra under which the scanner library returns the read text.
        shadowOf(tela).receiveResult(pedidoScan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        // Null when no dialog was opened, as with a cancelled scan or an address that is turned
        // down.
        return ShadowDialog.getLatestDialog();
    }

    private static WebView sefaz(Dialog consulta) {
        return achar(consulta.getWindow().getDecorView(), WebView.class, null);
    }

    /** Finishes loading the page and answers extrair's script with pagina. */
    private static void responder(Dialog consulta, String pagina) {
        WebView sefaz = sefaz(consulta);
        // Finishing the page is what makes the app run the extraction script, so it comes before
        // the callback.
        shadowOf(sefaz).getWebViewClient().onPageFinished(sefaz, shadowOf(sefaz).getLastLoadedUrl());
        // evaluateJavascript hands its callback a JSON-encoded value, so the page's JSON is quoted
        // here as the real WebView would deliver it.
        shadowOf(sefaz).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(pagina));
    }

    @Test
    public void escaneiaSoQrCodeNaTelaVertical() throws Exception {
        achar(tela.getWindow().getDecorView(), Button.class, "Ler nota").performClick();
        Intent pedidoScan = shadowOf(tela).getNextStartedActivityForResult().intent;
        // The scan uses the app's portrait subclass, with QR codes only, orientation locked, a
        // beep and this prompt.
        assertEquals(PortraitScannerActivity.class.getName(), pedidoScan.getComponent().getClassName());
        assertEquals("QR_CODE", pedidoScan.getStringExtra("SCAN_FORMATS"));
        assertTrue(pedidoScan.getBooleanExtra("SCAN_ORIENTATION_LOCKED", false));
        assertTrue(pedidoScan.getBooleanExtra("BEEP_ENABLED", false));
        assertEquals("Enquadre o QR inteiro dentro do quadrado", pedidoScan.getStringExtra("PROMPT_MESSAGE"));
        // The lock comes from the manifest, so it is read from the activity info rather than from
        // the intent.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                tela.getPackageManager().getActivityInfo(pedidoScan.getComponent(), 0).screenOrientation);
        assertNotNull(Robolectric.buildActivity(PortraitScannerActivity.class, pedidoScan).setup().get());

        // A cancelled scan opens no dialog at all.
        shadowOf(tela).receiveResult(pedidoScan, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        // The scanned http link is loaded in https, with its pipes left as they were.
        assertEquals("https://www.nfce.fazenda.sp.gov.br/qrcode?p=35240312345678000190650010000012341000012345|2|1|1|ABC",
                shadowOf(sefaz(escanear(QR))).getLastLoadedUrl());
    }

    @Test
    public void consultaFicaNaSefaz() {
        // An address outside the allowed domains opens nothing and only shows a toast.
        assertNull(escanear("https://www.example.com/nota"));
        assertEquals("QR Code fora da SEFAZ ES, RJ ou SP.", ShadowToast.getTextOfLatestToast());

        Dialog consulta = escanear(QR);
        assertTrue(consulta.isShowing());
        assertTrue(textos(consulta.getWindow().getDecorView()).contains("Carregando a consulta oficial"));
        WebView sefaz = sefaz(consulta);
        // A redirect outside the domains is taken over, so it never loads, and the dialog says it
        // was blocked.
        assertTrue(shadowOf(sefaz).getWebViewClient().shouldOverrideUrlLoading(sefaz, pedido("https://example.com/")));
        assertTrue(textos(consulta.getWindow().getDecorView()).contains("Redirecionamento fora da SEFAZ ES/RJ/SP bloqueado."));
        // An http redirect inside the domains is also taken over and loaded again in https.
        assertTrue(shadowOf(sefaz).getWebViewClient().shouldOverrideUrlLoading(sefaz, pedido("http://app.sefaz.es.gov.br/c")));
        assertEquals("https://app.sefaz.es.gov.br/c", shadowOf(sefaz).getLastLoadedUrl());
        // False lets the WebView follow an https address inside the domains itself.
        assertFalse(shadowOf(sefaz).getWebViewClient().shouldOverrideUrlLoading(sefaz, pedido("https://app.sefaz.es.gov.br/d")));

        // A load error puts its description into the dialog's message.
        shadowOf(sefaz).getWebViewClient().onReceivedError(sefaz, pedido("https://app.sefaz.es.gov.br/c"),
                new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        assertTrue(textos(consulta.getWindow().getDecorView()).contains("Consulta indisponível: net::ERR_NAME_NOT_RESOLVED."));
    }

    @Test
    public void leAPaginaOuDaODiagnostico() throws Exception {
        Dialog consulta = escanear(QR);
        // A page with no items and no total, as a check page before the receipt would give.
        String vazia = "{\"corpo\":\"Verificação\",\"html\":\"<html></html>\"}";
        responder(consulta, vazia);
        // When nothing is read, the dialog shows the first line of the diagnostic instead of
        // moving on.
        assertTrue(textos(consulta.getWindow().getDecorView()).contains("Itens: 0; total: não encontrado."));
        // The manual button runs the script again; if the page is still empty, the whole
        // diagnostic goes to the clipboard, the same text Nota builds.
        achar(consulta.getWindow().getDecorView(), Button.class, "Ler esta nota agora").performClick();
        shadowOf(sefaz(consulta)).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(vazia));
        ClipboardManager cb = (ClipboardManager) tela.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals(Nota.ler(vazia, QR).diagnostico(vazia), cb.getPrimaryClip().getItemAt(0).getText().toString());

        // A full page closes the consultation and opens the review.
        responder(consulta, NotaTest.pagina());
        assertFalse(consulta.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void conferenciaMostraANota() throws Exception {
        Dialog consulta = escanear(QR);
        // The total is raised to 50,00 while the items still add up to 45,90, so the review must
        // show the warning.
        responder(consulta, NotaTest.pagina().replace("a pagar R$: 45,90", "a pagar R$: 50,00"));
        Dialog conferencia = ShadowDialog.getLatestDialog();
        String texto = textos(conferencia.getWindow().getDecorView());
        // The review shows the date as day/month/year, the payment by its Portuguese name and
        // quantities with a decimal comma.
        assertTrue(texto, texto.contains("MERCADO BOM PRECO LTDA\nCNPJ 12.345.678/0001-90"));
        assertTrue(texto, texto.contains("Data: 15/03/2024   •   Pagamento: Pix"));
        assertTrue(texto, texto.contains("Total: R$ 50,00   (2 itens)"));
        assertTrue(texto, texto.contains("1. ARROZ TIPO 1 5KG\n   2 UN × R$ 19,95 = R$ 39,90\n2. BANANA PRATA\n   1,5 KG × R$ 4,00 = R$ 6,00"));
        assertTrue(texto, texto.contains("Atenção: a soma dos itens (R$ 45,90) difere do total a pagar"));

        // Cancelling the review leaves the consultation able to answer again, which then opens a
        // new review.
        achar(conferencia.getWindow().getDecorView(), Button.class, "Cancelar").performClick();
        assertFalse(conferencia.isShowing());
        responder(consulta, NotaTest.pagina());
        assertTrue(ShadowDialog.getLatestDialog() != conferencia && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void enviaPeloSiteERecebeAResposta() throws Exception {
        // The upload runs in the main site WebView, so it goes out with that site's session.
        WebView site = achar(tela.getWindow().getDecorView(), WebView.class, null);
        responder(escanear(QR), NotaTest.pagina());
        Dialog conferencia = ShadowDialog.getLatestDialog();
        Button enviar = achar(conferencia.getWindow().getDecorView(), Button.class, "Enviar para revisão");
        enviar.performClick();
        String js = shadowOf(site).getLastEvaluatedJavascript();
        // The body posted is Nota's paraEnvio(null), quoted into the script.
        assertTrue(js.contains("fetch('/api/v1/controle/receipts',{method:'POST'"));
        assertTrue(js.contains(JSONObject.quote(Nota.ler(NotaTest.pagina(), QR).paraEnvio(null).toString())));
        // A marker script set right before the second click shows that a click while an upload is
        // pending runs nothing.
        site.evaluateJavascript("marca", null);
        enviar.performClick();
        assertEquals("marca", shadowOf(site).getLastEvaluatedJavascript());

        Object ponte = shadowOf(site).getJavascriptInterface("NexusApp");
        // The bridge's class may not be public, hence reflection with setAccessible.
        java.lang.reflect.Method resultado = ponte.getClass().getMethod("resultado", int.class, String.class);
        resultado.setAccessible(true);
        // Each failure enables the button again and shows its message: session expiry for 401, the
        // server's error.message for 500, and the bare code when the body isn't JSON.
        String[][] casos = {{"401", "{}", "Sua sessão do site expirou."},
                {"500", "{\"error\":{\"message\":\"Nota inválida.\"}}", "Nota inválida."},
                {"0", "TypeError", "Falha ao enviar (código 0)."}};
        for (String[] caso : casos) {
            resultado.invoke(ponte, Integer.parseInt(caso[0]), caso[1]);
            assertTrue(enviar.isEnabled());
            assertTrue(achar(conferencia.getWindow().getDecorView(), TextView.class, caso[2]) != null);
            // Clicking again puts the upload back in flight, ready for the next case's answer.
            enviar.performClick();
        }
        // A 200 that reports a duplicate closes the review with a toast.
        resultado.invoke(ponte, 200, "{\"data\":{\"duplicado\":true}}");
        assertEquals("Esta nota já estava lançada. Nada foi duplicado.", ShadowToast.getTextOfLatestToast());
        assertFalse(conferencia.isShowing());

        responder(escanear(QR), NotaTest.pagina());
        achar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Enviar").performClick();
        // The site is moved away first, so the reload that follows a 201 can be seen.
        site.loadUrl("about:blank");
        resultado.invoke(ponte, 201, "{\"data\":{}}");
        assertEquals("Nota enviada. Falta confirmar na revisão.", ShadowToast.getTextOfLatestToast());
        // After a 201 the site loads the control page, where the receipt awaits review.
        assertEquals("https://www.aurora-contas.example/app/controle", shadowOf(site).getLastLoadedUrl());
    }
}
