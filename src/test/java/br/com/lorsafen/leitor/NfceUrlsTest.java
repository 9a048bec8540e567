/*
 * Checks that normalize turns only NFC-e addresses of the ES, RJ and SP finance domains into https
 * and gives null for the rest.
 */
package br.com.lorsafen.leitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NfceUrlsTest {
    @Test
    public void aceitaSoAsConsultasDaSefazEsRjSpEmHttps() {
        // Spaces are trimmed, http becomes https and the pipes in p= stay.
        assertEquals("https://www.nfce.fazenda.sp.gov.br/qrcode?p=1|2",
                NfceUrls.normalize(" http://www.nfce.fazenda.sp.gov.br/qrcode?p=1|2 "));
        // The scheme is matched in any case and replaced by lowercase https.
        assertEquals("https://www4.fazenda.rj.gov.br/consultaNFCe/QRCode?p=3",
                NfceUrls.normalize("HTTP://www4.fazenda.rj.gov.br/consultaNFCe/QRCode?p=3"));
        String es = "https://app.sefaz.es.gov.br/ConsultaNFCe/qrcode.aspx?p=4";
        assertEquals(es, NfceUrls.normalize(es));
        // Normalizing twice gives the same address.
        assertEquals(es, NfceUrls.normalize(NfceUrls.normalize(es)));

        // Turned down: a lookalike prefix, the domain as a prefix of another, a host after @, an
        // authority cut at a backslash, another scheme, non-addresses, empty and null.
        for (String fora : new String[]{"https://www.example.com/?p=1", "https://xfazenda.sp.gov.br/q",
                "https://fazenda.sp.gov.br.example.com/q", "https://fazenda.sp.gov.br@example.com/q",
                "https://example.com\\@fazenda.sp.gov.br/q",
                "ftp://www.nfce.fazenda.sp.gov.br/q", "javascript:alert(1)", "não é endereço", "", null}) {
            assertNull(fora, NfceUrls.normalize(fora));
            assertEquals(false, NfceUrls.allowed(fora));
        }
        assertEquals(true, NfceUrls.allowed(es));
    }
}
