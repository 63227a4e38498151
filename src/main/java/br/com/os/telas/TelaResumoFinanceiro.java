/*
 * Shows a financial summary of sales read from the local database inside an internal window. It
 * has four figure cards for today and the last seven days, a week-over-week comparison, today's
 * totals per payment method and a bar chart of the last seven days. The constructor builds the
 * layout around label fields created once, then calls carregarDados, which the refresh button
 * calls again. Each load runs two grouped queries on tbvendas and rewrites the label texts in
 * place. The inner GraficoSemanal panel receives a day-to-total map from that load and paints one
 * bar per entry, in the map's order.
 */
package br.com.os.telas;

import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Acompanhamento simples das vendas registradas.
 *
 * Todas as consultas ocorrem no banco local da propria empresa.
 */
public class TelaResumoFinanceiro extends JInternalFrame {

    /**
     * Accent colors shared by the cards, the comparison text and the chart; the chart paints
     * today's bar in DOURADO and the other days in AZUL_CLARO.
     */
    private static final Color AZUL = new Color(18, 56, 85);
    private static final Color AZUL_CLARO = new Color(62, 143, 187);
    private static final Color VERDE = new Color(41, 139, 79);
    private static final Color DOURADO = new Color(220, 145, 39);
    private static final Color CINZA = new Color(105, 117, 128);
    /**
     * Day/month pattern for the label under each chart bar, so the fourth day of September prints
     * as 04/09.
     */
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM");

    /**
     * These labels are created once and kept as fields so carregarDados can overwrite their text
     * on every refresh; the texts given here show until the first successful load.
     */
    private final JLabel lblFaturamento = valor("R$ 0,00");
    private final JLabel lblQtdVendas = valor("0 vendas");
    private final JLabel lblTicketMedio = valor("R$ 0,00");
    private final JLabel lblSemana = valor("R$ 0,00");
    private final JLabel lblComparacao = subtitulo("Sem dados para comparar");
    private final JLabel lblPagamentos = subtitulo("Nenhuma venda hoje");
    /**
     * Chart panel kept as a field so each load can hand it new data through atualizar.
     */
    private final GraficoSemanal grafico = new GraficoSemanal();

    public TelaResumoFinanceiro() {
        super("Resumo financeiro", true, true, true, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(980, 640);
        setMinimumSize(new Dimension(760, 500));

        JPanel painel = new JPanel(new BorderLayout(0, 16));
        painel.setBackground(new Color(244, 247, 250));
        painel.setBorder(BorderFactory.createEmptyBorder(18, 20, 20, 20));

        // Cabecalho
        JPanel topo = new JPanel(new BorderLayout());
        topo.setOpaque(false);

        JPanel textos = new JPanel(new GridLayout(2, 1));
        textos.setOpaque(false);
        JLabel titulo = new JLabel("Resumo financeiro");
        titulo.setFont(new Font("SansSerif", Font.BOLD, 25));
        titulo.setForeground(AZUL);
        textos.add(titulo);
        textos.add(subtitulo("Acompanhe as vendas registradas no banco local da sua empresa."));

        JButton btnAtualizar = new JButton("Atualizar dados");
        // Reruns the same load as the constructor, so figures recorded after the window opened
        // appear without reopening it.
        btnAtualizar.addActionListener(e -> carregarDados());
        topo.add(textos, BorderLayout.WEST);
        topo.add(btnAtualizar, BorderLayout.EAST);
        painel.add(topo, BorderLayout.NORTH);

        JPanel corpo = new JPanel(new BorderLayout(0, 16));
        corpo.setOpaque(false);

        // One row of four equal-width cards with 12 px gaps, each pairing a caption, one of the
        // value labels and a short description.
        JPanel cards = new JPanel(new GridLayout(1, 4, 12, 0));
        cards.setOpaque(false);
        cards.add(card("VENDAS HOJE", lblFaturamento, "Faturamento registrado hoje", AZUL));
        cards.add(card("ATENDIMENTOS", lblQtdVendas, "Cupons finalizados hoje", AZUL_CLARO));
        cards.add(card("TICKET MÉDIO", lblTicketMedio, "Média por venda do dia", VERDE));
        cards.add(card("ÚLTIMOS 7 DIAS", lblSemana, "Faturamento da semana", DOURADO));
        corpo.add(cards, BorderLayout.NORTH);

        JPanel centro = new JPanel(new GridLayout(1, 2, 16, 0));
        centro.setOpaque(false);

        JPanel painelGrafico = bloco("Vendas dos últimos 7 dias");
        painelGrafico.add(grafico, BorderLayout.CENTER);
        centro.add(painelGrafico);

        JPanel detalhes = bloco("Visão rápida");
        // Zero rows means the grid grows one row per added component, stacking the two detail
        // pairs and the note vertically.
        JPanel listaDetalhes = new JPanel(new GridLayout(0, 1, 0, 12));
        listaDetalhes.setOpaque(false);
        listaDetalhes.setBorder(BorderFactory.createEmptyBorder(12, 8, 8, 8));
        listaDetalhes.add(linha("Comparação semanal", lblComparacao));
        listaDetalhes.add(linha("Formas de pagamento hoje", lblPagamentos));

        JLabel observacao = subtitulo("Os valores ficam no seu computador e são atualizados a cada venda finalizada.");
        observacao.setVerticalAlignment(SwingConstants.TOP);
        listaDetalhes.add(observacao);
        detalhes.add(listaDetalhes, BorderLayout.CENTER);
        centro.add(detalhes);

        corpo.add(centro, BorderLayout.CENTER);
        painel.add(corpo, BorderLayout.CENTER);
        setContentPane(painel);
        // Data is loaded only after every label is placed in the layout, so the first load fills
        // components that are already on screen.
        carregarDados();
    }

    /**
     * Builds a white card whose colored 5 px top stripe comes from cor; the passed label itself is
     * inserted, so later setText calls on the field show inside the card.
     */
    private JPanel card(String titulo, JLabel valor, String descricao, Color cor) {
        JPanel painel = new JPanel(new BorderLayout(0, 7));
        painel.setBackground(Color.WHITE);
        painel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(5, 0, 0, 0, cor),
                BorderFactory.createEmptyBorder(14, 14, 14, 14)));
        JLabel lblTitulo = new JLabel(titulo);
        lblTitulo.setFont(new Font("SansSerif", Font.BOLD, 11));
        lblTitulo.setForeground(new Color(100, 112, 124));
        painel.add(lblTitulo, BorderLayout.NORTH);
        JPanel center = new JPanel(new GridLayout(2, 1));
        center.setOpaque(false);
        center.add(valor);
        center.add(subtitulo(descricao));
        painel.add(center, BorderLayout.CENTER);
        return painel;
    }

    /**
     * White panel with a thin grey outline and a bold title at the top; callers put their content
     * in its CENTER slot.
     */
    private JPanel bloco(String tituloTexto) {
        JPanel painel = new JPanel(new BorderLayout());
        painel.setBackground(Color.WHITE);
        painel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(220, 226, 232)),
                BorderFactory.createEmptyBorder(14, 16, 16, 16)));
        JLabel titulo = new JLabel(tituloTexto);
        titulo.setFont(new Font("SansSerif", Font.BOLD, 16));
        titulo.setForeground(AZUL);
        painel.add(titulo, BorderLayout.NORTH);
        return painel;
    }

    /**
     * Stacks a bold caption over a value label in a two-row grid.
     */
    private JPanel linha(String nome, JLabel valor) {
        JPanel painel = new JPanel(new GridLayout(2, 1, 0, 3));
        painel.setOpaque(false);
        JLabel rotulo = new JLabel(nome);
        rotulo.setFont(new Font("SansSerif", Font.BOLD, 12));
        rotulo.setForeground(new Color(85, 98, 110));
        painel.add(rotulo);
        painel.add(valor);
        return painel;
    }

    /**
     * Large bold blue style shared by the four headline figures.
     */
    private static JLabel valor(String texto) {
        JLabel label = new JLabel(texto);
        label.setFont(new Font("SansSerif", Font.BOLD, 23));
        label.setForeground(AZUL);
        return label;
    }

    /**
     * Small plain grey style used for descriptions, captions and status texts.
     */
    private static JLabel subtitulo(String texto) {
        JLabel label = new JLabel(texto);
        label.setFont(new Font("SansSerif", Font.PLAIN, 12));
        label.setForeground(CINZA);
        return label;
    }

    /**
     * Formata a moeda padrao brasileiro sem depender da configuracao regional
     * da maquina do cliente.
     */
    private static String moeda(double valor) {
        // Formats with US separators, then swaps them through a placeholder: 1234.5 becomes R$
        // 1,234.50, then R$ 1X234.50, R$ 1X234,50 and finally R$ 1.234,50.
        return String.format(Locale.US, "R$ %,.2f", valor)
                .replace(',', 'X').replace('.', ',').replace('X', '.');
    }

    /**
     * Recomputes every figure from the local database for a fourteen-day window ending today and
     * pushes the results into the labels and the chart. On any failure, including an unavailable
     * connection or an unparseable date, only the comparison label shows an error; the other
     * labels keep whatever they displayed before.
     */
    private void carregarDados() {
        LocalDate hoje = LocalDate.now();
        // The current week is today plus the six days before it, and the previous week is the
        // seven days before that; with today on the 14th, the current week spans the 8th to the
        // 14th and the previous one the 1st to the 7th.
        LocalDate inicioSemana = hoje.minusDays(6);
        LocalDate inicioSemanaAnterior = inicioSemana.minusDays(7);
        Map<LocalDate, Double> valoresPorDia = new LinkedHashMap<>();
        // Pre-fills one zero entry per day, oldest first, so the chart draws seven bars even on
        // days without sales; later puts on existing keys keep this insertion order.
        for (LocalDate dia = inicioSemana; !dia.isAfter(hoje); dia = dia.plusDays(1)) {
            valoresPorDia.put(dia, 0.0);
        }

        double faturamentoHoje = 0, faturamentoSemana = 0, semanaAnterior = 0;
        int qtdHoje = 0;
        Map<String, Double> pagamentos = new LinkedHashMap<>();

        try (Connection conexao = ModuloConexao.conectorLocal()) {
            // Throwing here sends a missing connection to the same catch as a query error.
            if (conexao == null) throw new Exception("Banco local indisponível");

            // Dates are compared as text on the first ten characters of data, which orders
            // correctly only when stored values start with a yyyy-MM-dd date like the
            // LocalDate.toString values bound below; BETWEEN includes both ends, so the range
            // covers all fourteen days.
            String vendasPorData = "SELECT substr(data,1,10) dia, COALESCE(SUM(total),0) total, COUNT(*) qtd " +
                    "FROM tbvendas WHERE substr(data,1,10) BETWEEN ? AND ? GROUP BY substr(data,1,10)";
            try (PreparedStatement stmt = conexao.prepareStatement(vendasPorData)) {
                stmt.setString(1, inicioSemanaAnterior.toString());
                stmt.setString(2, hoje.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // Each row is one day that had sales; days without sales return no row and
                        // keep their zero.
                        LocalDate dia = LocalDate.parse(rs.getString("dia"));
                        double total = rs.getDouble("total");
                        // Today's row also feeds the today cards; it falls in the current week
                        // too, so the next test adds it to the weekly total as well.
                        if (dia.equals(hoje)) {
                            faturamentoHoje = total;
                            qtdHoje = rs.getInt("qtd");
                        }
                        // Rows from the current week go to the weekly total and the chart, while
                        // older rows in the window only feed the previous-week total.
                        if (!dia.isBefore(inicioSemana)) {
                            faturamentoSemana += total;
                            valoresPorDia.put(dia, total);
                        } else {
                            semanaAnterior += total;
                        }
                    }
                }
            }

            // Sales without a payment method are grouped under one Não informado key, and the
            // descending order becomes the order shown in the label because the LinkedHashMap
            // keeps insertion order.
            String porPagamento = "SELECT COALESCE(formapagamento,'Não informado') forma, COALESCE(SUM(total),0) total " +
                    "FROM tbvendas WHERE substr(data,1,10)=? GROUP BY COALESCE(formapagamento,'Não informado') ORDER BY total DESC";
            try (PreparedStatement stmt = conexao.prepareStatement(porPagamento)) {
                stmt.setString(1, hoje.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) pagamentos.put(rs.getString("forma"), rs.getDouble("total"));
                }
            }

            lblFaturamento.setText(moeda(faturamentoHoje));
            // Singular only for exactly one sale; zero prints as 0 vendas.
            lblQtdVendas.setText(qtdHoje + (qtdHoje == 1 ? " venda" : " vendas"));
            // Guards the division: with no sales today the average shows as zero instead of NaN.
            lblTicketMedio.setText(moeda(qtdHoje == 0 ? 0 : faturamentoHoje / qtdHoje));
            lblSemana.setText(moeda(faturamentoSemana));

            // Percent change needs a non-zero base; 1000.00 last week and 1250.00 this week gives
            // 25, printed with an explicit sign as +25%, green when zero or above and red when
            // negative.
            if (semanaAnterior > 0) {
                double variacao = ((faturamentoSemana - semanaAnterior) / semanaAnterior) * 100;
                lblComparacao.setText(String.format("%+.0f%% em relação à semana anterior", variacao));
                lblComparacao.setForeground(variacao >= 0 ? VERDE : new Color(184, 57, 50));
            } else {
                // Without previous-week revenue there is no ratio, so the text only says whether
                // this week has sales.
                lblComparacao.setText(faturamentoSemana > 0 ? "Primeiras vendas registradas" : "Sem vendas nos últimos 14 dias");
                lblComparacao.setForeground(CINZA);
            }

            StringBuilder textoPagamentos = new StringBuilder();
            for (Map.Entry<String, Double> item : pagamentos.entrySet()) {
                // A separator goes before every entry except the first.
                if (textoPagamentos.length() > 0) textoPagamentos.append("  •  ");
                textoPagamentos.append(item.getKey()).append(": ").append(moeda(item.getValue()));
            }
            // The html wrapper makes the label render the joined text as HTML; an empty result
            // falls back to the no-sales text.
            lblPagamentos.setText(textoPagamentos.length() == 0 ? "Nenhuma venda hoje" : "<html>" + textoPagamentos + "</html>");
            // Hands over the map built above; a new instance is created on every load and not
            // touched after this call.
            grafico.atualizar(valoresPorDia);
        } catch (Exception erro) {
            lblComparacao.setText("Não foi possível ler as vendas locais");
            lblComparacao.setForeground(new Color(184, 57, 50));
        }
    }

    /** Grafico em barras desenhado diretamente com Graphics2D. */
    private static class GraficoSemanal extends JPanel {
        /**
         * Starts empty so painting before the first load draws only the baseline.
         */
        private Map<LocalDate, Double> valores = new LinkedHashMap<>();

        GraficoSemanal() {
            setOpaque(false);
            setPreferredSize(new Dimension(420, 290));
            setBorder(BorderFactory.createEmptyBorder(16, 0, 0, 0));
        }

        /**
         * Replaces the data reference and schedules a repaint, which Swing carries out later on
         * its paint cycle.
         */
        void atualizar(Map<LocalDate, Double> valores) {
            this.valores = valores;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Works on a copy of the graphics context and disposes it at the end, so the
            // antialiasing hint does not carry over to other painting.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int largura = getWidth();
            // altura is the y of the baseline, leaving 35 px below it for the day labels; base
            // keeps 22 px free above the tallest bar.
            int altura = getHeight() - 35;
            int base = 22;
            // Starting the maximum at 1 avoids dividing by zero; when every day is zero, all bars
            // get zero height.
            double maximo = 1;
            for (double valor : valores.values()) maximo = Math.max(maximo, valor);

            g2.setColor(new Color(226, 232, 237));
            g2.drawLine(10, altura, largura - 10, altura);

            // Each day gets an equal share of the width minus 25 px, at least 12 px, and the bar
            // is 16 px narrower than its slot but never under 16 px; at width 420 with seven days
            // the slot is 56, the bar is 40 and bar i starts at 12 + 56i + 8.
            int slot = Math.max(12, (largura - 25) / Math.max(1, valores.size()));
            int espessura = Math.max(16, slot - 16);
            int i = 0;
            for (Map.Entry<LocalDate, Double> item : valores.entrySet()) {
                // Height scales linearly against the largest day, so the largest day reaches the
                // full altura - base.
                int h = (int) Math.round((item.getValue() / maximo) * (altura - base));
                int x = 12 + (i * slot) + Math.max(0, (slot - espessura) / 2);
                // The last entry, which is today in the map built by carregarDados, is
                // highlighted.
                g2.setColor(i == valores.size() - 1 ? DOURADO : AZUL_CLARO);
                g2.fillRoundRect(x, altura - h, espessura, h, 8, 8);

                g2.setColor(new Color(92, 105, 116));
                g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
                String rotulo = DIA.format(item.getKey());
                int texto = g2.getFontMetrics().stringWidth(rotulo);
                // Centers the date under its bar using the rendered text width.
                g2.drawString(rotulo, x + (espessura - texto) / 2, altura + 16);
                i++;
            }
            g2.dispose();
        }
    }
}
