/*
 * Checks the financial summary screen against sales inserted straight into tbvendas. It opens the
 * screen from the main menu and reads every label's text as one pipe-joined string. It then adds a
 * sale and presses "Atualizar dados", which shows that the screen reloads its figures rather than
 * keeping the first ones.
 */
package br.com.os.telas;

import static org.junit.Assert.assertTrue;

import br.com.os.TesteBase;

import java.awt.Component;
import java.awt.Container;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.junit.Test;

public class TelaResumoFinanceiroTeste extends TesteBase {

    @Test
    public void resumoMostraODiaASemanaEAsFormasDePagamento() throws Exception {
        // Sales 10 days ago, 1 day ago and today: only today's counts for "hoje", and the one 10
        // days back lies outside the last 7 days.
        vender(10, "1000.00", "Dinheiro"); // semana anterior
        vender(1, "20.00", "Cartão");
        vender(0, "1230.00", "Dinheiro");
        abrirPrincipal().menuItemWithPath("Relatório", "Resumo financeiro").click();
        JInternalFrameFixture resumo = quadro("Resumo financeiro");
        String antes = rotulos(resumo.target());
        assertTrue(antes, antes.contains("|ATENDIMENTOS|1 venda|"));

        vender(0, "12.50", "PIX");
        resumo.button(new GenericTypeMatcher<JButton>(JButton.class) {
            @Override
            protected boolean isMatching(JButton b) {
                return "Atualizar dados".equals(b.getText());
            }
        }).click();
        String r = rotulos(resumo.target());
        // Today is 1230.00 + 12.50 = 1242.50, and the ticket is 1242.50 / 2 = 621.25; the 7 days
        // add yesterday's 20.00, giving 1262.50.
        assertTrue(r, r.contains("|VENDAS HOJE|R$ 1.242,50|"));
        assertTrue(r, r.contains("|ATENDIMENTOS|2 vendas|"));
        assertTrue(r, r.contains("|TICKET MÉDIO|R$ 621,25|"));
        assertTrue(r, r.contains("|ÚLTIMOS 7 DIAS|R$ 1.262,50|"));
        // (1262.50 − 1000.00) / 1000.00 = 26.25%, shown as +26%.
        assertTrue(r, r.contains("|Comparação semanal|+26% em relação à semana anterior|"));
        assertTrue(r, r.contains("|Formas de pagamento hoje|<html>Dinheiro: R$ 1.230,00  •  PIX: R$ 12,50</html>|"));
    }

    /** A sale made diasAtras days ago, stored as the PDV stores it. */
    private static void vender(int diasAtras, String total, String forma) throws Exception {
        try (Connection c = banco(); PreparedStatement pst = c.prepareStatement(
                "INSERT INTO tbvendas(data, total, formapagamento, operador) VALUES (?,?,?,'Administrador')")) {
            // LocalDate prints as yyyy-MM-dd, so the stored text is like "2024-05-10 10:00:00".
            pst.setString(1, LocalDate.now().minusDays(diasAtras) + " 10:00:00");
            pst.setString(2, total);
            pst.setString(3, forma);
            pst.executeUpdate();
        }
    }

    /** The texts of all labels in the frame, in screen-building order, joined by "|". */
    private static String rotulos(Container quadro) {
        // Reads the Swing components on the event dispatch thread.
        return GuiActionRunner.execute(() -> {
            // The leading pipe bounds each text on both sides, so contains("|X|") matches whole
            // labels only.
            StringBuilder sb = new StringBuilder("|");
            juntar(quadro, sb);
            return sb.toString();
        });
    }

    private static void juntar(Container c, StringBuilder sb) {
        for (Component filho : c.getComponents()) {
            // JLabel is itself a Container, so it is tested first; otherwise the loop would
            // descend into it and drop its text.
            if (filho instanceof JLabel) {
                sb.append(((JLabel) filho).getText()).append('|');
            } else if (filho instanceof Container) {
                juntar((Container) filho, sb);
            }
        }
    }
}
