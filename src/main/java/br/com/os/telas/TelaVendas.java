/*
 * Lists recorded sales from the local database in a table that filters as the user types, and
 * reprints the receipt of the selected sale. Every text change reruns pesquisar, which replaces
 * the table model. reimprimirSelecionada reads the sale number from the first column, fills the
 * Cupom.jasper report with company data, logo and footer, trims the page height to the content and
 * opens the result in a viewer. Both paths use the single connection held in the conexao field,
 * obtained when the window is created.
 */
package br.com.os.telas;

import br.com.os.dal.CaminhosProjeto;
import br.com.os.dal.ConfigCupom;
import br.com.os.dal.DadosEmpresa;
import br.com.os.dal.LogoEmpresa;
import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.proteanit.sql.DbUtils;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

public class TelaVendas extends JInternalFrame {

    // conector do banco local
    private Connection conexao = ModuloConexao.conectorLocal();

    private JTextField txtPesquisar;
    private JTable tblVendas;

    public TelaVendas() {
        super("Consultar Vendas", true, true, true, true);
        montarTela();
        setSize(600, 480);
        // One search with the empty filter so the table shows all sales on opening.
        pesquisar();
    }

    private void montarTela() {
        JPanel topo = new JPanel(new BorderLayout(5, 5));
        topo.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        txtPesquisar = new JTextField();
        // All three events rerun the query, so each typed or deleted character triggers a new
        // search.
        txtPesquisar.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { pesquisar(); }
            public void removeUpdate(DocumentEvent e) { pesquisar(); }
            public void changedUpdate(DocumentEvent e) { pesquisar(); }
        });
        topo.add(new JLabel("Pesquisar (nº da venda ou data, ex: 2026-09-04):"), BorderLayout.NORTH);
        topo.add(txtPesquisar, BorderLayout.CENTER);

        tblVendas = new JTable();
        JScrollPane scroll = new JScrollPane(tblVendas);

        JButton botaoReimprimir = new JButton("Reimprimir Cupom");
        botaoReimprimir.setFont(botaoReimprimir.getFont().deriveFont(Font.BOLD));
        botaoReimprimir.addActionListener(e -> reimprimirSelecionada());
        JPanel rodape = new JPanel();
        rodape.add(botaoReimprimir);

        setLayout(new BorderLayout());
        add(topo, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        add(rodape, BorderLayout.SOUTH);
    }

    private void pesquisar() {
        // Wraps the text in wildcards and matches it against both the sale number as text and the
        // stored date, so typing 12 matches sale 12, sale 120 and any date containing 12; an empty
        // field gives %%, which matches every non-null value.
        String filtro = "%" + txtPesquisar.getText().trim() + "%";
        // Column aliases become the table headers; the Itens column counts item rows per sale
        // through a correlated subquery, and the highest sale numbers come first.
        String sql = "SELECT tbvendas.idvenda AS \"Nº Venda\", tbvendas.data AS \"Data/Hora\", "
                + "tbvendas.formapagamento AS \"Forma Pagto\", tbvendas.total AS Total, "
                + "(SELECT COUNT(*) FROM tbvendas_itens WHERE tbvendas_itens.idvenda = tbvendas.idvenda) AS Itens "
                + "FROM tbvendas WHERE CAST(tbvendas.idvenda AS TEXT) LIKE ? OR tbvendas.data LIKE ? "
                + "ORDER BY tbvendas.idvenda DESC";
        try (PreparedStatement stmt = conexao.prepareStatement(sql)) {
            stmt.setString(1, filtro);
            stmt.setString(2, filtro);
            try (ResultSet rs = stmt.executeQuery()) {
                // DbUtils builds a new model from the result set, replacing all previous rows.
                tblVendas.setModel(DbUtils.resultSetToTableModel(rs));
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Erro ao pesquisar: " + e.getMessage());
        }
    }

    /**
     * Reprints the selected sale; with nothing selected it only shows a message.
     */
    private void reimprimirSelecionada() {
        int linha = tblVendas.getSelectedRow();
        if (linha < 0) {
            JOptionPane.showMessageDialog(null, "Selecione uma venda na tabela para reimprimir o cupom");
            return;
        }
        // Column 0 holds the sale number alias from the search query, read through Number to get
        // an int.
        int idVenda = ((Number) tblVendas.getValueAt(linha, 0)).intValue();
        try {
            HashMap<String, Object> parametros = new HashMap<>();
            parametros.put("idvenda", idVenda);
            // Missing company keys default to empty strings before being passed as report
            // parameters.
            Properties empresa = DadosEmpresa.carregar();
            parametros.put("empresaNome", empresa.getProperty("nome", ""));
            parametros.put("empresaEndereco", empresa.getProperty("endereco", ""));
            parametros.put("empresaTelefone", empresa.getProperty("telefone", ""));
            parametros.put("empresaDocumento", empresa.getProperty("documento", ""));
            parametros.put("logoPath", LogoEmpresa.caminhoAtual());
            parametros.put("rodape", ConfigCupom.carregar().getProperty("rodape", ""));
            // Passes the open connection, which the report fill uses for the queries inside the
            // compiled report.
            JasperPrint print = JasperFillManager.fillReport(CaminhosProjeto.relatorio("Cupom.jasper"), parametros, conexao);
            cortarNoTamanhoDoConteudo(print);
            // The false argument keeps the application running when the viewer window closes.
            JasperViewer.viewReport(print, false);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Erro ao emitir o cupom: " + e.getMessage());
        }
    }

    /**
     * Ajusta a altura do "papel" ao conteudo real, eliminando o espaco em branco
     * inferior quando o cupom e curto (poucos itens).
     */
    private void cortarNoTamanhoDoConteudo(JasperPrint print) {
        // Finds the lowest bottom edge among all elements on all pages; an element at y 290 with
        // height 20 reaches 310, and with a bottom margin of 10 the page height becomes 320. The
        // same height applies to every page, and a report with no elements keeps its size.
        int maiorY = 0;
        for (JRPrintPage pagina : print.getPages()) {
            for (JRPrintElement elemento : pagina.getElements()) {
                maiorY = Math.max(maiorY, elemento.getY() + elemento.getHeight());
            }
        }
        if (maiorY > 0) {
            print.setPageHeight(maiorY + print.getBottomMargin());
        }
    }
}
