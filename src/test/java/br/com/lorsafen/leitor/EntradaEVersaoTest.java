/*
 * Checks MainActivity's sign-in through the browser and its version check at start, both under
 * Robolectric. The sign-in test makes the main WebView's client hand the Google sign-in off to a
 * browser with a challenge derived from a stored verifier, then delivers the return link and reads
 * the exchange POST through SombraDoPost. The version test serves versao.json from a local
 * HttpServer, sends every https URL opened through java.net.URL to it, and checks which dialog
 * each file brings up. The shadow's post field and the server fields are static, so their values
 * carry from one activity, and one call, to the next.
 */
package br.com.lorsafen.leitor;

import static br.com.lorsafen.leitor.Tela.achar;
import static br.com.lorsafen.leitor.Tela.pedido;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Google sign-in through the browser, and the version check at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EntradaEVersaoTest.SombraDoPost.class)
public class EntradaEVersaoTest {
    /**
     * The c= value of the return link; the run that puts "curto" in its place expects no POST, so
     * this longer value is the one that passes the activity's check.
     */
    private static final String CODIGO = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_9";

    /** Robolectric doesn't record postUrl: this shadow keeps the address and the body. */
    @Implements(WebView.class)
    public static class SombraDoPost extends ShadowWebView {
        /**
         * Static, so it outlives each activity; the test sets it back to null by hand before each
         * check that expects no POST at all.
         */
        static String post;

        @Implementation
        protected void postUrl(String url, byte[] corpo) {
            // Address and body joined by one space, so a single assertEquals checks both; the body
            // is read as UTF-8.
            post = url + " " + new String(corpo, StandardCharsets.UTF_8);
        }
    }

    private static SharedPreferences prefs() {
        // The app keeps its sign-in verifier in this preferences file, so the test reads it and
        // puts it back here directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lorsafen_app", Context.MODE_PRIVATE);
    }

    @Test
    public void entraComGooglePeloNavegador() throws Exception {
        // setup() runs the activity through create, start and resume, so its WebView exists before
        // it is searched for.
        ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity tela = controle.get();
        WebView site = achar(tela.getWindow().getDecorView(), WebView.class, null);
        // True means the client takes the load over instead of letting the WebView follow it; both
        // the Google accounts host and an authorize address with provider=google, on any host, are
        // taken over.
        assertTrue(shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site, pedido("https://accounts.google.com/o")));
        assertTrue(shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site,
                pedido("https://qualquer.example/auth/v1/authorize?provider=google")));
        // Taking the load over starts an outside activity, the browser, whose data is the sign-in
        // address that carries the challenge.
        Uri navegador = shadowOf(tela).getNextStartedActivity().getData();
        String verificador = prefs().getString("entrada_verificador", null);
        // The verifier is stored before the browser opens, so it is already there when the return
        // link arrives.
        assertEquals(43, verificador.length());
        // The expected challenge is the SHA-256 of the verifier's UTF-8 bytes in URL-safe base64
        // with no padding or line breaks; the 32-byte digest gives 43 characters.
        String desafio = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verificador.getBytes("UTF-8")),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals("https://www.aurora-contas.example/auth/app/entrar?ch=" + desafio, navegador.toString());

        Intent volta = new Intent(Intent.ACTION_VIEW, Uri.parse("lorsafen://entrar?c=" + CODIGO));
        // The manifest's intent filter must route the lorsafen return link to MainActivity, or the
        // browser could not come back to the app.
        assertEquals(MainActivity.class.getName(),
                tela.getPackageManager().resolveActivity(volta, 0).activityInfo.name);
        // newIntent delivers the link to the running activity, the path a return takes when the
        // app is still open.
        controle.newIntent(volta);
        // The exchange posts the code and the stored verifier as a form body, so the server can
        // match them against the challenge it saw.
        assertEquals("https://www.aurora-contas.example/auth/app/trocar c=" + CODIGO + "&v=" + verificador, SombraDoPost.post);
        // The verifier is removed once used, so the same return link cannot be exchanged twice.
        assertNull(prefs().getString("entrada_verificador", null));

        SombraDoPost.post = null;
        // Replaying the link with no verifier left sends nothing and tells the user the sign-in
        // failed.
        controle.newIntent(volta);
        assertNull(SombraDoPost.post);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não foi possível concluir a entrada"));

        // The verifier is put back so the next two runs test the cold-start path, where the link
        // comes in the intent that creates the activity.
        prefs().edit().putString("entrada_verificador", verificador).commit();
        Robolectric.buildActivity(MainActivity.class, new Intent(volta).setData(Uri.parse("lorsafen://entrar?c=curto"))).setup();
        assertNull(SombraDoPost.post);
        prefs().edit().putString("entrada_verificador", verificador).commit();
        // With a proper code, a start through onCreate exchanges the code just like a link
        // delivered through newIntent.
        Robolectric.buildActivity(MainActivity.class, volta).setup();
        assertTrue(SombraDoPost.post.endsWith("&v=" + verificador));
    }

    /**
     * The body that the server hands out; null makes it answer 404 with no body.
     */
    private static String versao;
    /**
     * Written on the server's thread and read by the test's waiting loop, hence volatile.
     */
    private static volatile int pedidos;
    /**
     * Created once for the whole run, since URL.setURLStreamHandlerFactory may be set only once
     * per JVM and throws an Error on a second call.
     */
    private static HttpServer servidor;
    /**
     * The activity of the latest start, kept so the test can look at what it starts and whether it
     * is finishing.
     */
    private static MainActivity aberta;

    /** Serves versao.json from 127.0.0.1 and sends the app's https requests there, by test code alone. */
    private static synchronized void servir() throws Exception {
        if (servidor != null) return;
        // Port 0 lets the system choose a free port, read back below.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/downloads/versao.json", troca -> {
            byte[] corpo = versao == null ? new byte[0] : versao.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is what the 404 case needs;
            // 0 would mean a body of unknown length.
            troca.sendResponseHeaders(versao == null ? 404 : 200, corpo.length == 0 ? -1 : corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
            // Counted after close, so once the test sees the count change, the whole response has
            // been written.
            pedidos++;
        });
        servidor.start();
        int porta = servidor.getAddress().getPort();
        // Returning null for any other protocol leaves http on its default handler; that matters
        // because the redirect below itself opens an http URL.
        URL.setURLStreamHandlerFactory(protocolo -> !protocolo.equals("https") ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws java.io.IOException {
                // getFile() keeps path and query and drops the host, so any https host lands on
                // this server, where only the versao.json path has a handler.
                return new URL("http://127.0.0.1:" + porta + u.getFile()).openConnection();
            }
        });
    }

    /** Starts the app with this versao.json and gives the dialog that the check shows, if any. */
    private static AlertDialog iniciarCom(String arquivo) throws Exception {
        versao = arquivo;
        servir();
        // ShadowAlertDialog keeps the latest dialog across starts, so a new dialog is spotted by
        // comparing identity with this one.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        int feitos = pedidos;
        aberta = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the request, then up to a second for the check to answer on the main thread.
        for (int i = 0; i < 400 && pedidos == feitos; i++) Thread.sleep(25);
        // Then up to 40 × 25 ms, one second, idling the main looper on each pass so the check's
        // posted answer can run and show its dialog.
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == antes; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        return dialogo == antes ? null : dialogo;
    }

    @Test
    public void verificaAVersaoAoIniciar() throws Exception {
        // A minimo the installed app doesn't reach gives the required-update dialog.
        AlertDialog obrigatoria = iniciarCom("{\"minimo\":5,\"versionCode\":5}");
        assertEquals("Atualização necessária", shadowOf(obrigatoria).getTitle());
        // It can't be cancelled, so back or a tap outside can't skip the update.
        assertFalse(shadowOf(obrigatoria).isCancelable());
        // The positive button opens the download page and finishes the activity, leaving no way
        // into the app.
        obrigatoria.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.aurora-contas.example/baixar", shadowOf(aberta).getNextStartedActivity().getDataString());
        assertTrue(aberta.isFinishing());

        // A higher versionCode with a met minimo only offers the update, naming the version.
        AlertDialog nova = iniciarCom("{\"minimo\":3,\"versionCode\":6,\"versionName\":\"1.6\"}");
        assertEquals("Nova versão disponível", shadowOf(nova).getTitle());
        assertTrue(shadowOf(nova).getMessage().toString().contains("(1.6)"));
        // The negative button declines the offer; the next two starts show the effect.
        nova.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same versionCode is not offered again once declined, while a higher one, 7, is.
        assertNull(iniciarCom("{\"versionCode\":6,\"versionName\":\"1.6\"}"));
        assertEquals("Nova versão disponível", shadowOf(iniciarCom("{\"versionCode\":7}")).getTitle());

        // A 404 and a body that isn't JSON both end with no dialog, so a failed check never blocks
        // the app.
        assertNull(iniciarCom(null));
        assertNull(iniciarCom("<html>não é JSON</html>"));
    }
}
