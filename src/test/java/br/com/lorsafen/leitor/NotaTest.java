/*
 * Reads receipts with Nota.ler from pagina.json and from small pages built inline, checking the
 * fields, the key, the payment, the warnings, the diagnostic and the money format. The fixture's
 * items add up to its total, so it gives no warning; the inline page in
 * pagamentoChaveDoLinkEAvisos is built so that they don't, and has no key field, so the key must
 * come from the link.
 */
package br.com.lorsafen.leitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class NotaTest {
    static String pagina() throws Exception {
        // The fixture sits on the test classpath; LeituraTest uses it too.
        return new String(NotaTest.class.getResourceAsStream("/pagina.json").readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void lePaginaPadraoDaNfce() throws Exception {
        // The link has no 44 digits, so the key checked below must come from the page's chave
        // field.
        Nota n = Nota.ler(pagina(), "http://www.nfce.fazenda.sp.gov.br/qrcode?p=x");
        assertTrue(n.pronta());
        assertEquals("MERCADO BOM PRECO LTDA", n.emitente);
        assertEquals("12.345.678/0001-90", n.cnpj);
        assertEquals("2024-03-15", n.data);
        assertEquals("pix", n.pagamento);
        // 3990 + 600 = 4590, the value to pay, so no warning is added.
        assertEquals(4590, n.totalCents);
        assertTrue(n.avisos.isEmpty());
        Nota.Item banana = n.itens.get(1);
        assertEquals("BANANA PRATA", banana.descricao);
        assertEquals(1.5, banana.quantidade, 0);
        assertEquals("KG", banana.unidade);
        assertEquals(400, banana.precoCents);
        assertEquals(600, banana.totalCents);
        assertEquals(3990, n.itens.get(0).totalCents);
        JSONObject envio = n.paraEnvio(null);
        assertEquals("35240312345678000190650010000012341000012345", envio.getString("chave"));
        assertEquals(2, envio.getJSONArray("itens").length());
    }

    @Test
    public void pagamentoChaveDoLinkEAvisos() throws Exception {
        // Crédito is the first listed means after "Forma de pagamento", so pagamento gives credit.
        String corpo = "Valor a pagar R$: 1.234,56 Forma de pagamento Valor pago R$: ";
        String chave = "33240312345678000190650010000012341000012345";
        // The only item is 1.000,00 = 100000 cents against a total of 123456, so one warning names
        // R$ 1.000,00.
        Nota n = Nota.ler(new JSONObject().put("corpo", corpo + "Cartão de Crédito 1.234,56")
                .put("itens", new org.json.JSONArray().put(new JSONObject().put("desc", "TV").put("total", "1.000,00")))
                .toString(), "https://www4.fazenda.rj.gov.br/q?p=" + chave + "|2|1");
        assertEquals("credit", n.pagamento);
        assertEquals(123456, n.totalCents);
        assertNull(n.cnpj);
        assertNull(n.data);
        assertEquals(chave, n.paraEnvio(null).getString("chave"));
        assertEquals(1, n.avisos.size());
        assertTrue(n.avisos.get(0), n.avisos.get(0).contains("R$ 1.000,00"));
        // Débito lowercases to a word starting with "dé", Dinheiro to one starting with "di".
        assertEquals("debit", Nota.ler("{\"corpo\":\"Forma de pagamento Cartão de Débito\"}", null).pagamento);
        assertEquals("cash", Nota.ler("{\"corpo\":\"Forma de pagamento Dinheiro\"}", null).pagamento);
    }

    @Test
    public void paginaSemItensNaoFicaPronta() throws Exception {
        // No items, so the receipt is not ready whatever the rest of the page holds.
        String pagina = "{\"corpo\":\"Verificação de segurança\",\"html\":\"<html></html>\"}";
        Nota n = Nota.ler(pagina, null);
        assertFalse(n.pronta());
        String diag = n.diagnostico(pagina);
        assertEquals("Itens: 0; total: não encontrado.", diag.split("\n")[0]);
        assertTrue(diag.contains("Verificação de segurança"));
    }

    @Test
    public void reais() {
        assertEquals("R$ 1.234,56", Nota.reais(123456));
        assertEquals("R$ 0,05", Nota.reais(5));
    }
}
