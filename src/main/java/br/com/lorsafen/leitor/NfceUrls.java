package br.com.lorsafen.leitor;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the NFC-e consultations of SEFAZ ES, RJ and SP apart from any other address, and gives
 * them in https, the form that the consultation WebView loads.
 */
final class NfceUrls {
    // Domínios das secretarias de fazenda; vale o próprio domínio ou um subdomínio dele.
    private static final String[] DOMINIOS = {"sefaz.es.gov.br", "fazenda.rj.gov.br", "fazenda.sp.gov.br"};
    private static final Pattern ENDERECO = Pattern.compile("(https?)://([^/?#\\\\\\s]+)(\\S*)",
            Pattern.CASE_INSENSITIVE);

    private NfceUrls() { }

    /** O endereço em https, ou null quando não é consulta da SEFAZ ES, RJ ou SP. */
    static String normalize(String texto) {
        if (texto == null) return null;
        // Os QR Codes trazem "|" no parâmetro p=, que java.net.URI recusa: lê esquema e host à mão.
        Matcher m = ENDERECO.matcher(texto.trim());
        if (!m.matches()) return null;
        String host = m.group(2).substring(m.group(2).lastIndexOf('@') + 1)
                .replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
        for (String d : DOMINIOS) {
            if (host.equals(d) || host.endsWith("." + d)) return "https" + m.group().substring(m.group(1).length());
        }
        return null;
    }

    static boolean allowed(String url) {
        return normalize(url) != null;
    }
}
