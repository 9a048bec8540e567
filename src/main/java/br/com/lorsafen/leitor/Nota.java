package br.com.lorsafen.leitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A receipt read from the NFC-e consultation page: what extrair's script returns, turned into the
 * fields that the review screen shows and the body that the upload sends.
 */
final class Nota {
    /** A number as Brazilians write it: dots between thousands, a comma before the decimals. */
    private static final Pattern NUMERO = Pattern.compile("\\d[\\d.]*(,\\d+)?");
    private static final Pattern CNPJ = Pattern.compile("CNPJ:?\\s*(\\d{2}\\.?\\d{3}\\.?\\d{3}/?\\d{4}-?\\d{2})");
    private static final Pattern EMISSAO = Pattern.compile("Emiss[ãa]o:?\\s*(\\d{2})/(\\d{2})/(\\d{4})");
    private static final Pattern A_PAGAR = Pattern.compile("Valor a pagar R\\$:?\\s*(\\d[\\d.]*,\\d{2})");
    private static final Pattern FORMA = Pattern.compile(
            "Forma de pagamento.*?(Pix|Instantâneo|Débito|Crédito|Dinheiro)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    private static final Pattern CHAVE = Pattern.compile("\\d{44}");
    private static final Pattern CHAVE_NO_LINK = Pattern.compile("[?&]p=(\\d{44})");

    static final class Item {
        String descricao;
        double quantidade;
        String unidade;
        long precoCents;
        long totalCents;
    }

    String emitente;
    String cnpj;
    String data;
    String pagamento;
    long totalCents;
    final List<Item> itens = new ArrayList<>();
    final List<String> avisos = new ArrayList<>();
    private String chave;
    private String link;

    /**
     * pagina: the JSON that extrair's script returns, {itens, corpo, chave, emitente, html};
     * link: the QR text as scanned.
     */
    static Nota ler(String pagina, String link) throws Exception {
        JSONObject j = new JSONObject(pagina);
        Nota n = new Nota();
        n.link = link;
        JSONArray itens = j.optJSONArray("itens");
        for (int i = 0; itens != null && i < itens.length(); i++) {
            JSONObject o = itens.getJSONObject(i);
            Item it = new Item();
            it.descricao = o.optString("desc").trim();
            String qtd = numero(o.optString("qtd"));
            it.quantidade = qtd == null ? 1 : Double.parseDouble(qtd);
            String un = o.optString("un").replaceFirst("^[^:]*:", "").trim();
            it.unidade = un.isEmpty() ? null : un;
            it.precoCents = centavos(o.optString("unit"));
            it.totalCents = centavos(o.optString("total"));
            n.itens.add(it);
        }
        String corpo = j.optString("corpo");
        String emitente = j.optString("emitente").trim();
        n.emitente = emitente.isEmpty() ? null : emitente;
        Matcher m = CNPJ.matcher(corpo);
        if (m.find()) n.cnpj = m.group(1);
        m = EMISSAO.matcher(corpo);
        if (m.find()) n.data = m.group(3) + "-" + m.group(2) + "-" + m.group(1);
        m = A_PAGAR.matcher(corpo);
        if (m.find()) n.totalCents = centavos(m.group(1));
        n.pagamento = pagamento(corpo);
        // The key is printed in groups of four; the QR link's p= parameter starts with it too.
        m = CHAVE.matcher(j.optString("chave").replaceAll("\\s", ""));
        if (m.find()) n.chave = m.group();
        else if (link != null && (m = CHAVE_NO_LINK.matcher(link)).find()) n.chave = m.group(1);

        long soma = 0;
        for (Item it : n.itens) soma += it.totalCents;
        if (!n.itens.isEmpty() && n.totalCents > 0 && soma != n.totalCents)
            n.avisos.add("a soma dos itens (" + reais(soma) + ") difere do total a pagar");
        return n;
    }

    /** The first of the means that nomePagamento names, read after "Forma de pagamento". */
    private static String pagamento(String corpo) {
        Matcher m = FORMA.matcher(corpo);
        if (!m.find()) return null;
        String meio = m.group(1).toLowerCase(Locale.ROOT);
        return meio.startsWith("dé") ? "debit" : meio.startsWith("c") ? "credit"
                : meio.startsWith("di") ? "cash" : "pix";
    }

    /** The first number in the text, past its label, with a decimal point; null without one. */
    private static String numero(String texto) {
        Matcher m = NUMERO.matcher(texto);
        return m.find() ? m.group().replace(".", "").replace(',', '.') : null;
    }

    private static long centavos(String texto) {
        String n = numero(texto);
        return n == null ? 0 : Math.round(Double.parseDouble(n) * 100);
    }

    boolean pronta() {
        return !itens.isEmpty() && totalCents > 0;
    }

    /** What was and was not found on the page; the first line sums it up. */
    String diagnostico(String pagina) {
        JSONObject j;
        try { j = new JSONObject(pagina); } catch (Exception e) { j = new JSONObject(); }
        String corpo = j.optString("corpo");
        return "Itens: " + itens.size() + "; total: " + (totalCents > 0 ? reais(totalCents) : "não encontrado") + "."
                + "\nEmitente: " + (emitente == null ? "não encontrado" : emitente)
                + "; CNPJ: " + (cnpj == null ? "não encontrado" : cnpj)
                + "; emissão: " + (data == null ? "não encontrada" : data)
                + "; pagamento: " + (pagamento == null ? "não encontrado" : pagamento)
                + "; chave: " + (chave == null ? "não encontrada" : chave) + "."
                + "\nPágina: " + corpo.length() + " caracteres de texto, "
                + j.optString("html").length() + " de HTML."
                + "\n" + corpo.substring(0, Math.min(corpo.length(), 500));
    }

    static String reais(long cents) {
        return String.format(new Locale("pt", "BR"), "R$ %,.2f", cents / 100.0);
    }

    /** The body of POST /api/v1/controle/receipts; conta is null when the review chooses it. */
    JSONObject paraEnvio(String conta) throws Exception {
        JSONArray lista = new JSONArray();
        for (Item it : itens) {
            lista.put(new JSONObject().put("descricao", it.descricao).put("quantidade", it.quantidade)
                    .put("unidade", it.unidade).put("precoCents", it.precoCents)
                    .put("totalCents", it.totalCents));
        }
        return new JSONObject().put("conta", conta == null ? JSONObject.NULL : conta)
                .put("chave", chave).put("link", link).put("emitente", emitente).put("cnpj", cnpj)
                .put("data", data).put("pagamento", pagamento).put("totalCents", totalCents)
                .put("itens", lista).put("avisos", new JSONArray(avisos));
    }
}
