package br.com.lorsafen.leitor;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the NFC-e consultations of SEFAZ ES, RJ and SP apart from any other address, and gives
 * them in https, the form that the consultation WebView loads.
 */
final class NfceUrls {
    // The finance offices' domains; the domain itself or any subdomain of it.
    private static final String[] DOMINIOS = {"sefaz.es.gov.br", "fazenda.rj.gov.br", "fazenda.sp.gov.br"};
    // Scheme, then the authority up to the first / ? # or backslash, then the rest with no spaces.
    private static final Pattern ENDERECO = Pattern.compile("(https?)://([^/?#\\\\\\s]+)(\\S*)",
            Pattern.CASE_INSENSITIVE);

    private NfceUrls() { }

    /** The address in https, or null when it is no consultation of SEFAZ ES, RJ or SP. */
    static String normalize(String texto) {
        if (texto == null) return null;
        // QR codes carry "|" in p=, which java.net.URI refuses, so scheme and host are read here.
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
