package br.com.lorsafen.leitor;

import java.net.URI;
import java.util.Locale;

/**
 * Tells the NFC-e consultations of SEFAZ ES, RJ and SP apart from any other address, and gives
 * them in https, the form that the consultation WebView loads.
 */
final class NfceUrls {
    // Domínios das secretarias de fazenda; vale o próprio domínio ou um subdomínio dele.
    private static final String[] DOMINIOS = {"sefaz.es.gov.br", "fazenda.rj.gov.br", "fazenda.sp.gov.br"};

    private NfceUrls() { }

    /** O endereço em https, ou null quando não é consulta da SEFAZ ES, RJ ou SP. */
    static String normalize(String texto) {
        if (texto == null) return null;
        String url = texto.trim();
        try {
            URI uri = new URI(url);
            String esquema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (uri.getHost() == null || !(esquema.equals("http") || esquema.equals("https"))) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            for (String d : DOMINIOS) {
                if (host.equals(d) || host.endsWith("." + d))
                    return "https" + url.substring(esquema.length());
            }
        } catch (Exception ignorado) {
            // não é um endereço
        }
        return null;
    }

    static boolean allowed(String url) {
        return normalize(url) != null;
    }
}
