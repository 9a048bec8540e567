/*
 * Wraps the Controle web app in a WebView with a scan bar on top, and turns scanned NFC-e QR codes
 * into receipts that are uploaded through that same web session. A scan goes through abrirNota,
 * which loads the official consultation page in a second WebView (sefaz) inside a dialog. Injected
 * JavaScript scrapes that page into a Nota, conferir shows it for review, and the upload runs as a
 * fetch inside site, whose answer returns through the NexusApp bridge to aoEnviar. Google sign-in
 * leaves the app for the system browser with a stored verifier, returns through the lorsafen
 * scheme, and is completed by a POST made in site. The flags conferindo and enviando keep to one
 * review screen and one upload at a time, and a background version check may block use of the app.
 */
package br.com.lorsafen.leitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Color of the top bar and of the review screen title.
     */
    private static final int AZUL = 0xFF405E9D;
    /**
     * Path appended to the site origin for the start page, the "Controle" button and the reload
     * after a successful upload.
     */
    private static final String HOME = "/app/controle";
    /**
     * Private preferences file that holds the dismissed-version mark and the pending sign-in
     * verifier.
     */
    private static final String PREFS = "lorsafen_app";
    // Verificador do PKCE do login com Google: guardado ao abrir a entrada e devolvido na troca.
    private static final String CHAVE_VERIFICADOR = "entrada_verificador";
    /**
     * The sign-in code and the verifier must both be exactly 43 base64url characters, because 32
     * bytes encoded without padding take ceil(32*4/3) = 43 characters, and a SHA-256 digest is
     * also 32 bytes.
     */
    private static final Pattern BASE64URL_43 = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    /**
     * Lets onActivityResult tell file-picker results apart from scanner results, which arrive
     * through the same callback.
     */
    private static final int PEDIDO_ARQUIVO = 7001;
    private TextView noteStatus;
    private Dialog noteDialog;
    /**
     * Created the first time abrirNota runs and then reused, so the consultation page keeps its
     * state between scans.
     */
    private WebView sefaz;
    /**
     * Holds the site session cookies and the NexusApp bridge, which is why both the upload and the
     * sign-in exchange must run in this WebView.
     */
    private WebView site;
    /**
     * Raw QR text as scanned, not the normalized URL, and passed to Nota.ler as the receipt link.
     */
    private String linkAtual;
    /**
     * Set while a review screen is open, and extrair returns at once while it is set, so an
     * automatic read and a manual read can't open two reviews.
     */
    private boolean conferindo;
    private Dialog confDialog;
    private TextView msgConferencia;
    private Button botaoEnviar;
    /**
     * True from the start of the upload fetch until aoEnviar runs, so extra taps on the send
     * button are ignored meanwhile.
     */
    private boolean enviando;
    /**
     * Pending callback for the site's file input; it is answered with null whenever a newer
     * request replaces it.
     */
    private ValueCallback<Uri[]> escolhaDeArquivo;

    @Override
    public void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFFFFFFFF);
        // Afasta o conteúdo das barras do sistema.
        raiz.setOnApplyWindowInsetsListener((v, insets) -> {
            // Pads the top and bottom by the system bar sizes, so the bar and the page are not
            // drawn under them.
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                    insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setBackgroundColor(AZUL);
        barra.setPadding(16, 8, 16, 8);
        Button lerNota = new Button(this);
        lerNota.setText("Ler nota (QR Code)");
        lerNota.setOnClickListener(v -> scan());
        Button ir = new Button(this);
        ir.setText("Controle");
        ir.setOnClickListener(v -> site.loadUrl("https://www.aurora-contas.example" + HOME));
        // Weights 2 and 1 give the scan button two thirds of the bar width and "Controle" one
        // third.
        barra.addView(lerNota, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        barra.addView(ir, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        raiz.addView(barra);
        site = new WebView(this);
        raiz.addView(site, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(raiz);

        // Must run before the first loadUrl or postUrl, so the clients, the bridge and the
        // download listener are in place from the first page.
        configurarSite();
        // Se esta abertura veio do retorno do Google, troca o código no próprio site.
        if (!tratarRetornoDoGoogle(getIntent())) site.loadUrl("https://www.aurora-contas.example" + HOME);
        // Runs after the first page load has started, so a slow or absent network never delays the
        // site.
        verificarVersao();
    }

    /** Checa versão mínima/atual: abaixo da mínima pede atualização; abaixo da atual só avisa. Falha silenciosa. */
    private void verificarVersao() {
        // Uses a plain thread because Android forbids network calls on the main thread, and every
        // dialog is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://www.aurora-contas.example/downloads/versao.json").openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                if (c.getResponseCode() != 200) return;
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                // Stops reading once 64 KiB are buffered; the size is checked before each write,
                // so the last 4 KiB chunk can still be added.
                try (InputStream in = c.getInputStream()) { byte[] t = new byte[4096]; int n; while ((n = in.read(t)) > 0 && b.size() < 65536) b.write(t, 0, n); }
                JSONObject j = new JSONObject(b.toString("UTF-8"));
                // Missing fields default to 0 and never exceed the installed version, so no dialog
                // appears; for example, minimo 3 with versionCode 6 shows only the optional
                // notice.
                int minimo = j.optInt("minimo", 0);
                int atual = j.optInt("versionCode", 0);
                String nome = j.optString("versionName", "");
                // 4: versão instalada
                if (4 < minimo) {
                    runOnUiThread(this::pedirAtualizacao);
                } else if (4 < atual) {
                    runOnUiThread(() -> avisarVersaoNova(atual, nome));
                }
            } catch (Exception ignorado) { /* offline ou erro: segue normal */ }
        }).start();
    }

    /** Uma nova versão NÃO-obrigatória: avisa até o usuário dispensar essa versão (lembra a que já foi dispensada). */
    private void avisarVersaoNova(int atual, String nome) {
        // The result may arrive after the activity began finishing, and no dialog is shown then.
        if (isFinishing()) return;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Stores the versionCode the user turned down, so after a tap on "Agora não" for version 6
        // the notice stays hidden until the file announces 7.
        if (p.getInt("aviso_dispensado", 0) >= atual) return; // este usuário já dispensou esta versão
        new AlertDialog.Builder(this)
                .setTitle("Nova versão disponível")
                .setMessage("Há uma versão nova do Aurora Contas" + (nome.isEmpty() ? "" : " (" + nome + ")") + ". Toque em Atualizar para baixar e instalar.")
                .setPositiveButton("Atualizar", (d, w) -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aurora-contas.example/baixar"))); } catch (ActivityNotFoundException ignorado) {}
                })
                .setNegativeButton("Agora não", (d, w) -> p.edit().putInt("aviso_dispensado", atual).apply())
                .show();
    }

    /**
     * The dialog can't be dismissed, and its only button opens the download page and closes the
     * activity, so the app can't be used below the minimum version.
     */
    private void pedirAtualizacao() {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("Atualização necessária")
                .setMessage("Há uma versão nova do Aurora Contas. Baixe e instale para continuar usando o aplicativo.")
                .setCancelable(false)
                .setPositiveButton("Baixar atualização", (d, w) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aurora-contas.example/baixar")));
                    } catch (ActivityNotFoundException nenhum) {
                        // sem navegador: o usuário atualiza por outro meio
                    }
                    // Closes the activity even when no browser opened the page.
                    finish();
                })
                .show();
    }

    /** Reconhece o pedido de entrada com Google feito pelo site. */
    private boolean ehEntradaComGoogle(Uri uri) {
        // A missing host or path counts as empty, so the checks below never see null.
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Matches the authorize path with provider=google on any host, or any address on
        // accounts.google.com.
        return (path.startsWith("/auth/v1/authorize") && "google".equals(uri.getQueryParameter("provider")))
                || host.equals("accounts.google.com");
    }

    /** Abre o fluxo no navegador do sistema, que volta pelo esquema lorsafen://. */
    private void iniciarEntradaComGoogle() {
        try {
            // Draws 32 random bytes as the verifier, which becomes 43 base64url characters; only
            // its SHA-256 challenge goes out now, and the verifier itself is sent only in the
            // later exchange.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            String verificador = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verificador.getBytes("UTF-8"));
            String challenge = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // Saved before the browser starts, because the return can reach onNewIntent or a new
            // onCreate after this process has paused or been recreated.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(CHAVE_VERIFICADOR, verificador).apply();
            Uri url = Uri.parse("https://www.aurora-contas.example/auth/app/entrar?ch=" + challenge);
            startActivity(new Intent(Intent.ACTION_VIEW, url));
            // A página de login fica atrás do navegador; deixa ela pronta para o botão "Voltar".
            site.post(() -> site.reload());
        } catch (Exception ignorado) {
            // Reached when the hash fails or no app can open the link, and then nothing is stored
            // for the browser to use.
            Toast.makeText(this, "Não foi possível abrir o Google agora. Entre com e-mail e senha.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this return and not the launch
        // intent.
        setIntent(intent);
        // The result is ignored here: when the return is rejected, site stays on its current page
        // after the toast.
        tratarRetornoDoGoogle(intent);
    }

    /** Retorno do provedor de identidade, pelo nosso esquema. Só convertemos o código; não lemos tokens. */
    private boolean tratarRetornoDoGoogle(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !"lorsafen".equals(uri.getScheme()) || !"entrar".equals(uri.getHost())) return false;

        String codigo = uri.getQueryParameter("c");
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String verificador = p.getString(CHAVE_VERIFICADOR, null);
        // The verifier is removed before any check, so it serves one attempt only: a repeated
        // return with the same code finds null and falls to the toast.
        p.edit().remove(CHAVE_VERIFICADOR).apply(); // o verificador vale para uma única tentativa

        if (codigo != null && verificador != null
                && BASE64URL_43.matcher(codigo).matches() && BASE64URL_43.matcher(verificador).matches()) {
            try {
                StringBuilder corpo = new StringBuilder()
                        .append("c=").append(URLEncoder.encode(codigo, "UTF-8"))
                        .append("&v=").append(URLEncoder.encode(verificador, "UTF-8"));
                // Posts the form in site, so the session cookies set by the answer land in the
                // WebView cookie store; true tells onCreate that a page is already loading.
                site.postUrl("https://www.aurora-contas.example/auth/app/trocar", corpo.toString().getBytes("UTF-8"));
                return true;
            } catch (Exception ignorado) {
                return false;
            }
        }
        // Reached when the code or verifier is missing or not 43 base64url characters, for example
        // when the browser returns without a prior iniciarEntradaComGoogle.
        Toast.makeText(this, "Não foi possível concluir a entrada. Toque em Entrar com Google de novo.",
                Toast.LENGTH_LONG).show();
        return false;
    }

    /** Só a origem oficial do Controle, por HTTPS. */
    private boolean donoDoSite(Uri uri) {
        // Needs the https scheme and the same host, ignoring case; plain http on the same host and
        // any subdomain return false.
        Uri base = Uri.parse("https://www.aurora-contas.example");
        return "https".equals(uri.getScheme()) && base.getHost() != null
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    /** Copia o arquivo via DownloadManager, autenticado com o cookie da sessão do site. */
    private void baixar(String url, String userAgent, String disposicao, String mime) {
        // Downloads from any other origin are dropped with no message.
        if (!donoDoSite(Uri.parse(url))) return;
        // Até Android 9 o DownloadManager grava em Downloads público e precisa dessa permissão.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7002);
            Toast.makeText(this, "Permita salvar arquivos e toque em Baixar PDF de novo.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Builds the file name from the URL, the Content-Disposition header and the MIME type.
            String nome = URLUtil.guessFileName(url, disposicao, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mime)
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(nome)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(this, "Baixando " + nome + ". Ao terminar, toque na notificação"
                    + " ou abra a pasta Downloads.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível baixar o arquivo: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Voltar do hardware percorre o histórico interno do site antes de fechar o app. */
    @Override
    public void onBackPressed() {
        if (site != null && site.canGoBack()) {
            site.goBack();
            return;
        }
        super.onBackPressed();
    }

    private void scan() {
        // The scan result comes back in onActivityResult, where
        // IntentIntegrator.parseActivityResult picks it out.
        new IntentIntegrator(this)
                .setCaptureActivity(PortraitScannerActivity.class) // câmera só vertical
                .setOrientationLocked(true)
                .setBeepEnabled(true)
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt("Enquadre o QR inteiro dentro do quadrado")
                .addExtra("QR_ONLY", Boolean.TRUE)
                .initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // File-picker results are handled first; parseResult gives null on cancel, and that null
        // still releases the WebView's pending callback.
        if (requestCode == PEDIDO_ARQUIVO) {
            if (escolhaDeArquivo != null) {
                escolhaDeArquivo.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
            escolhaDeArquivo = null;
            return;
        }
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // Null when the scan was cancelled or the request code belongs to another flow.
        if (result == null || result.getContents() == null) return;
        abrirNota(result.getContents());
    }

    private void aviso(String msg) {
        // Any message sent before criarSefaz has made noteStatus is dropped.
        runOnUiThread(() -> {
            if (noteStatus != null) noteStatus.setText(msg);
        });
    }

    private void abrirNota(String conteudo) {
        // Null means the QR text is outside the accepted SEFAZ consultations, and nothing else
        // changes then.
        String url = NfceUrls.normalize(conteudo);
        if (url == null) {
            Toast.makeText(this, "QR Code fora da SEFAZ ES, RJ ou SP.", Toast.LENGTH_LONG).show();
            return;
        }
        linkAtual = conteudo;
        // Cleared so a new scan can open a review even when an earlier one was left open.
        conferindo = false;
        if (sefaz == null) criarSefaz();
        aviso("Carregando a consulta oficial. Resolva a verificação da página, se aparecer.");
        noteDialog.show();
        // Sizes the window after show, because before that the dialog window keeps its default
        // size.
        if (noteDialog.getWindow() != null)
            noteDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        sefaz.loadUrl(url);
    }

    private void criarSefaz() {
        // Built once: Voltar only dismisses the dialog, so the WebView and its loaded page survive
        // for the next scan.
        noteDialog = new Dialog(this);
        noteDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(12, 12, 12, 12);
        Button volt = new Button(this);
        volt.setText("Voltar");
        volt.setOnClickListener(v -> noteDialog.dismiss());
        raiz.addView(volt);
        Button manual = new Button(this);
        manual.setText("Ler esta nota agora");
        // A manual read also copies the diagnostic text to the clipboard when the page can't yet
        // be read.
        manual.setOnClickListener(v -> extrair(true));
        raiz.addView(manual);
        noteStatus = new TextView(this);
        noteStatus.setTextSize(13);
        noteStatus.setMaxLines(6);
        raiz.addView(noteStatus);
        sefaz = new WebView(this);
        raiz.addView(sefaz, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        noteDialog.setContentView(raiz);
        WebSettings s = sefaz.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Wide viewport with overview mode fits desktop-width consultation pages on the screen.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        sefaz.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                String destino = r.getUrl().toString();
                String permitida = NfceUrls.normalize(destino);
                if (permitida == null) {
                    if (r.isForMainFrame()) aviso("Redirecionamento fora da SEFAZ ES/RJ/SP bloqueado.");
                    return true;
                }
                if (!permitida.equals(destino)) {
                    v.loadUrl(permitida);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Runs after every allowed page, so pages that pass through verification steps are
                // tried again after each step.
                if (NfceUrls.allowed(url)) extrair(false);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                if (r.isForMainFrame())
                    aviso("Consulta indisponível: " + e.getDescription() + ". Tente de novo em instantes.");
            }
        });
    }

    /** Extração genérica (DOM da tabela da SEFAZ, padrão NFC-e). Só segue para a
     * conferência quando a nota está pronta. */
    private void extrair(boolean manual) {
        // Pages outside the allowed consultations, and any page while a review is open, are never
        // read.
        if (sefaz == null || conferindo || sefaz.getUrl() == null
                || !NfceUrls.allowed(sefaz.getUrl())) return;
        // Collects table rows whose id starts with "Item" or "det", reads their fields by CSS
        // class, drops rows with no description, and caps the body text at 60000 characters and
        // the HTML at 400000.
        String js = "(function(){function t(e){return e?(e.innerText||e.textContent||'')"
                + ".replace(/\\s+/g,' ').trim():'';}"
                + "var itens=Array.from(document.querySelectorAll('tr[id^=\"Item\"],tr[id^=\"det\"]'))"
                + ".map(function(r){var q=function(s){return t(r.querySelector(s));};return {cod:q('.RCod'),"
                + "desc:q('.txtTit'),qtd:q('.Rqtd'),un:q('.RUN'),unit:q('.RvlUnit'),"
                + "total:q('.valor')};}).filter(function(x){return x.desc;});"
                + "var corpo=document.body?document.body.innerText:'';"
                + "var ch=t(document.querySelector('.chave'));"
                + "return JSON.stringify({itens:itens,corpo:corpo.slice(0,60000),chave:ch,"
                + "emitente:t(document.querySelector('.txtTopo')),"
                + "html:document.documentElement.outerHTML.slice(0,400000)});})()";
        // evaluateJavascript hands back its result JSON-encoded, so the string arrives as a quoted
        // literal; JSONTokener unquotes it, and any other value, such as null, is ignored.
        sefaz.evaluateJavascript(js, value -> {
            try {
                Object v = new org.json.JSONTokener(value).nextValue();
                if (!(v instanceof String)) return;
                Nota nota = Nota.ler((String) v, linkAtual);
                // Only the first line of the diagnostic goes to the status text, which shows up to
                // six lines.
                if (!nota.pronta()) {
                    String diag = nota.diagnostico((String) v);
                    if (manual) {
                        android.content.ClipboardManager cb =
                                (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (cb != null) {
                            cb.setPrimaryClip(
                                    android.content.ClipData.newPlainText("diagnostico", diag));
                        }
                        aviso("Ainda não consegui ler os itens (diagnóstico copiado). "
                                + diag.split("\n")[0]);
                    } else {
                        aviso("Página carregada, mas ainda sem itens. Se a nota já aparece, toque em "
                                + "\"Ler esta nota agora\". " + diag.split("\n")[0]);
                    }
                    return;
                }
                // Checked again because the evaluations run asynchronously: an automatic read and
                // a manual one started together can both get here, and only the first opens the
                // review.
                if (conferindo) return;
                conferindo = true;
                noteDialog.dismiss();
                conferir(nota);
            } catch (Exception e) {
                // Parse failures are silent on automatic reads, so a half-loaded page does not
                // flash errors.
                if (manual) aviso("Não foi possível interpretar a página.");
            }
        });
    }

    /** Tela de conferência: emitente, data, pagamento, total e itens. O envio vai por
     * POST /api/v1/controle/receipts na origem do Controle. */
    private void conferir(Nota n) {
        // A new dialog is built on every call, and confDialog, botaoEnviar and msgConferencia
        // always point to the latest one.
        confDialog = new Dialog(this);
        confDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setPadding(32, 32, 32, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(raiz);
        confDialog.setContentView(scroll);
        raiz.addView(texto("Conferir a nota", 22, AZUL, true));
        raiz.addView(texto((n.emitente == null ? "Emitente não identificado" : n.emitente)
                + (n.cnpj == null ? "" : "\nCNPJ " + n.cnpj), 15, 0xFF000000, true));
        // Expects year-month-day with dashes and shows it as day/month/year by fixed slicing.
        raiz.addView(texto("Data: " + (n.data == null ? "—"
                : n.data.substring(8) + "/" + n.data.substring(5, 7) + "/" + n.data.substring(0, 4))
                + "   •   Pagamento: " + nomePagamento(n.pagamento), 14, 0xFF444444, false));
        raiz.addView(texto("Total: " + Nota.reais(n.totalCents) + "   (" + n.itens.size() + " itens)",
                18, 0xFF000000, true));
        if (!n.avisos.isEmpty())
            raiz.addView(texto("Atenção: " + String.join(", ", n.avisos), 13, 0xFFA05A00, false));
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (Nota.Item it : n.itens) {
            // Each item prints as number, description, then quantity and unit times unit price
            // equals total; for example quantity 1.5 and unit kg give "1,5 kg × …".
            sb.append(i++).append(". ").append(it.descricao).append("\n   ")
                    .append(qtd(it.quantidade)).append(it.unidade == null ? "" : " " + it.unidade)
                    .append(" × ").append(Nota.reais(it.precoCents)).append(" = ")
                    .append(Nota.reais(it.totalCents)).append("\n");
        }
        raiz.addView(texto(sb.toString(), 13, 0xFF000000, false));
        raiz.addView(texto("A conta (banco ou cartão) e o descritivo você escolhe na revisão, "
                + "na tela do Controle financeiro.", 13, 0xFF444444, false));
        botaoEnviar = new Button(this);
        botaoEnviar.setText("Enviar para revisão");
        Button cancelar = new Button(this);
        cancelar.setText("Cancelar");
        // Resetting conferindo lets "Ler esta nota agora" or a new page load open a review again.
        cancelar.setOnClickListener(v -> {
            confDialog.dismiss();
            conferindo = false;
        });
        msgConferencia = texto("", 14, 0xFF444444, false);
        raiz.addView(botaoEnviar);
        raiz.addView(cancelar);
        raiz.addView(msgConferencia);
        botaoEnviar.setOnClickListener(v -> {
            if (enviando) return;
            try {
                // Built before enviando is set, so a failure here leaves the button usable.
                String corpo = n.paraEnvio(null).toString();
                enviando = true;
                botaoEnviar.setEnabled(false);
                msgConferencia.setTextColor(0xFF444444);
                msgConferencia.setText("Enviando…");
                // Fetch roda DENTRO do Controle: cookie e Origin são do site.
                String js = "(async function(){try{var r=await fetch('/api/v1/controle/receipts'"
                        + ",{method:'POST',credentials:'same-origin',headers:{'content-type':"
                        + "'application/json'},body:" + JSONObject.quote(corpo) + "});"
                        + "var t=await r.text();NexusApp.resultado(r.status,t);}"
                        + "catch(e){NexusApp.resultado(0,String(e));}})();";
                site.evaluateJavascript(js, null);
            } catch (Exception e) {
                msgConferencia.setText("Falha ao preparar o envio: " + e.getMessage());
            }
        });
        confDialog.show();
        if (confDialog.getWindow() != null)
            confDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void aoEnviar(int status, String corpo) {
        // Cleared first, so the next tap works even when the dialog is already gone.
        enviando = false;
        if (confDialog == null) return;
        if (status == 200 || status == 201) {
            boolean duplicado = false;
            try {
                // Reads data.duplicado, and a missing or malformed body counts as not duplicated.
                duplicado = new JSONObject(corpo).getJSONObject("data").optBoolean("duplicado");
            } catch (Exception ignorado) { }
            confDialog.dismiss();
            conferindo = false;
            Toast.makeText(this,
                    duplicado ? "Esta nota já estava lançada. Nada foi duplicado."
                            : "Nota enviada. Falta confirmar na revisão.",
                    Toast.LENGTH_LONG).show();
            // Reloads the start page so the new entry shows up for review.
            site.loadUrl("https://www.aurora-contas.example" + HOME);
            return;
        }
        botaoEnviar.setEnabled(true);
        msgConferencia.setTextColor(0xFFA01E1E);
        String msg;
        if (status == 401) {
            msg = "Sua sessão do site expirou. Toque em Cancelar, entre no site pela tela do app "
                    + "e leia a nota de novo.";
        } else {
            try {
                // Shows the server's error.message when there is one; otherwise, for example,
                // status 0 from the script's catch gives "Falha ao enviar (código 0).".
                msg = new JSONObject(corpo).getJSONObject("error").getString("message");
            } catch (Exception e) {
                msg = "Falha ao enviar (código " + status + ").";
            }
        }
        msgConferencia.setText(msg);
    }

    private TextView texto(String s, int size, int cor, boolean negrito) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(cor);
        if (negrito) t.setTypeface(null, android.graphics.Typeface.BOLD);
        t.setPadding(0, 8, 0, 8);
        return t;
    }

    private static String qtd(double q) {
        // Whole numbers lose the decimals and fractions use a comma: 2.0 gives "2", 1.5 gives
        // "1,5".
        return q == Math.rint(q) ? String.valueOf((long) q)
                : String.valueOf(q).replace('.', ',');
    }

    private static String nomePagamento(String pagamento) {
        if (pagamento == null) return "não identificado";
        switch (pagamento) {
            case "pix": return "Pix";
            case "debit": return "débito";
            case "credit": return "crédito";
            case "cash": return "dinheiro";
            // Unknown payment codes are shown as they came.
            default: return pagamento;
        }
    }

    /** Ponte JS → nativo para o resultado do fetch de envio. Roda fora da thread de UI. */
    private final class Ponte {
        @JavascriptInterface
        public void resultado(int status, String corpo) {
            // Every view that aoEnviar changes must be touched on the main thread.
            runOnUiThread(() -> aoEnviar(status, corpo));
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the WebViews are destroyed, so no window outlives the
        // activity.
        if (noteDialog != null) noteDialog.dismiss();
        if (confDialog != null) confDialog.dismiss();
        if (sefaz != null) sefaz.destroy();
        if (site != null) site.destroy();
        super.onDestroy();
    }

    private void configurarSite() {
        WebSettings s = site.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // The name must match the NexusApp calls in the upload script built in conferir.
        site.addJavascriptInterface(new Ponte(), "NexusApp");
        site.setDownloadListener((url, ua, disposicao, mime, tamanho) ->
                baixar(url, ua, disposicao, mime));
        site.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Entrada com Google não fica no WebView: vai ao navegador do sistema.
                if (ehEntradaComGoogle(r.getUrl())) {
                    iniciarEntradaComGoogle();
                    return true;
                }
                // Tudo o que NÃO é a origem do Controle sai do WebView.
                if (donoDoSite(r.getUrl())) return false;
                // Links to other origins go to an outside app, and with no app to handle them the
                // tap does nothing, since the WebView still does not load them.
                try { startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl())); }
                catch (ActivityNotFoundException ignorado) { }
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Grava os cookies da sessão em disco.
                CookieManager.getInstance().flush();
            }
        });
        site.setWebChromeClient(new WebChromeClient() {
            // Seletor de arquivos dos <input type="file"> do site.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Releases any earlier request before storing the new one, so no callback is left
                // waiting.
                if (escolhaDeArquivo != null) escolhaDeArquivo.onReceiveValue(null);
                escolhaDeArquivo = callback;
                try {
                    // createIntent builds the picker from the input's accept types and multiple
                    // flag.
                    startActivityForResult(params.createIntent(), PEDIDO_ARQUIVO);
                    return true;
                } catch (Exception e) {
                    // Returning false tells the WebView that no picker was shown, so it takes back
                    // the callback.
                    escolhaDeArquivo = null;
                    return false;
                }
            }
        });
    }
}
