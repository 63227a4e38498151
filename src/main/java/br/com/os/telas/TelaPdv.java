/*
 * Runs a point-of-sale window inside the main frame. Products are looked up by barcode or by part
 * of their name and gathered in an in-memory cart table. The sale is then saved with its items and
 * stock decrements in one database transaction. The cart's table model is the shared state: every
 * change to it, or to the selected customer, goes through atualizarTotal, which recomputes the
 * total label and sends a text preview to the TelaPrincipal passed in. After a sale, the last sale
 * id drives printing and reprinting of a JasperReports receipt trimmed to its content height.
 */
package br.com.os.telas;

import br.com.os.dal.CaminhosProjeto;
import br.com.os.dal.ConfigCupom;
import br.com.os.dal.DadosEmpresa;
import br.com.os.dal.LogoEmpresa;
import br.com.os.dal.ModuloConexao;

import java.awt.BorderLayout;
import java.awt.Font;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

public class TelaPdv extends JInternalFrame {
    /**
     * One connection for the window's lifetime, shared by every lookup, the sale transaction and
     * report filling; finalizarVenda switches its auto-commit off and back on.
     */
    private Connection conexao;
    /**
     * Target of the preview text; atualizarPreviewCarrinho and finalizarVenda skip the preview
     * when it is null.
     */
    private TelaPrincipal principal;

    private JTextField txtCodigoBarras;
    private JSpinner spnQuantidade;
    private JTable tblCarrinho;
    private DefaultTableModel modeloCarrinho;
    private JLabel lblTotal;
    private JComboBox<String> cboFormaPagamento;
    private JButton btnReimprimir;
    private JLabel lblClienteVenda;
    /**
     * Customer linked to the current sale; null means a plain receipt, and finalizarVenda then
     * stores a NULL idcli.
     */
    private ClienteVenda clienteVenda;

    /**
     * Stays 0 until this window commits its first sale, so the idVenda <= 0 guard in imprimirCupom
     * catches a reprint before any sale.
     */
    private int idUltimaVenda = 0; // usada para o recurso de reimpressão do cupom

    /**
     * Fixed snapshot of one tbclientes row, read during the search; database edits made afterwards
     * are not seen until the customer is searched again.
     */
    private static final class ClienteVenda {
        final int id;
        final String nome;
        final String telefone;
        final String whatsapp;
        final String email;
        final String endereco;

        ClienteVenda(int id, String nome, String telefone, String whatsapp,
                String email, String endereco) {
            this.id = id;
            this.nome = nome;
            this.telefone = telefone;
            this.whatsapp = whatsapp;
            this.email = email;
            this.endereco = endereco;
        }

        @Override
        public String toString() {
            // Gives the label shown for each choice in the selection dialog of
            // buscarClienteParaVenda: the name plus " — " and the phone, or just the name when the
            // phone is null or blank.
            return nome + (telefone == null || telefone.trim().isEmpty()
                    ? "" : " — " + telefone);
        }
    }

    public TelaPdv(TelaPrincipal principal) {
        // The four flags make the internal frame resizable, closable, maximizable and iconifiable.
        super("PDV - Venda", true, true, true, true);
        this.principal = principal;
        this.conexao = ModuloConexao.conectorLocal();
        montarTela();
        setSize(960, 620);

        // Keeps the main window's preview in step with this frame: closing or minimizing hides it,
        // and restoring rebuilds it through atualizarTotal.
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                principal.esconderPreviewPdv();
            }

            @Override
            public void internalFrameIconified(InternalFrameEvent e) {
                principal.esconderPreviewPdv();
            }

            @Override
            public void internalFrameDeiconified(InternalFrameEvent e) {
                atualizarTotal();
            }
        });

        // Must run after montarTela, since it reads lblTotal and modeloCarrinho; it shows the
        // empty-cart preview at once.
        atualizarTotal();
    }

    private void montarTela() {
        JPanel painelPrincipal = new JPanel(new BorderLayout(5, 5));
        painelPrincipal.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Value 1, minimum 1, maximum 9999, step 1, so the quantity read in lerCodigoBarras is
        // never below 1.
        spnQuantidade = new JSpinner(new SpinnerNumberModel(1, 1, 9999, 1));
        spnQuantidade.setFont(new Font("Tahoma", Font.PLAIN, 16));
        ((JSpinner.DefaultEditor) spnQuantidade.getEditor()).getTextField().setColumns(3);
        JPanel painelQtd = new JPanel(new BorderLayout(5, 0));
        painelQtd.add(new JLabel("Qtd:"), BorderLayout.WEST);
        painelQtd.add(spnQuantidade, BorderLayout.CENTER);

        txtCodigoBarras = new JTextField();
        txtCodigoBarras.setFont(new Font("Tahoma", Font.PLAIN, 16));
        // Fires on Enter, so a scanned or typed code followed by Enter triggers the lookup.
        txtCodigoBarras.addActionListener(e -> lerCodigoBarras());

        JPanel painelBusca = new JPanel(new BorderLayout(5, 5));
        painelBusca.add(painelQtd, BorderLayout.WEST);
        painelBusca.add(txtCodigoBarras, BorderLayout.CENTER);

        painelPrincipal.add(new JLabel("Quantidade e Código de Barras (leitor ou digite e tecle Enter):"), BorderLayout.NORTH);
        painelPrincipal.add(painelBusca, BorderLayout.CENTER);

        lblClienteVenda = new JLabel("Recibo simples — nenhum cliente selecionado");
        JButton btnBuscarCliente = new JButton("Buscar cliente");
        btnBuscarCliente.addActionListener(e -> buscarClienteParaVenda());
        JButton btnReciboSimples = new JButton("Recibo simples");
        // Returns to a plain receipt by dropping the selected customer.
        btnReciboSimples.addActionListener(e -> limparClienteDaVenda());
        JPanel painelRecibo = new JPanel(new BorderLayout(8, 0));
        painelRecibo.setBorder(BorderFactory.createTitledBorder("Dados no recibo"));
        painelRecibo.add(lblClienteVenda, BorderLayout.CENTER);
        JPanel painelBotoesRecibo = new JPanel();
        painelBotoesRecibo.add(btnBuscarCliente);
        painelBotoesRecibo.add(btnReciboSimples);
        painelRecibo.add(painelBotoesRecibo, BorderLayout.EAST);
        painelPrincipal.add(painelRecibo, BorderLayout.SOUTH);

        // Row layout relied on by every cast in this class: 0 name String, 1 quantity Integer, 2
        // unit price BigDecimal, 3 subtotal BigDecimal, 4 product id, 5 cost price BigDecimal.
        modeloCarrinho = new DefaultTableModel(
                new Object[]{"Produto", "Qtd", "Preço Unit.", "Subtotal", "idproduto", "precoCusto"}, 0) {
            @Override
            public boolean isCellEditable(int linha, int coluna) {
                // No cell can be edited in the table, so quantities and subtotals change only
                // through the buttons, which recheck stock and recompute the subtotal.
                return false;
            }
        };
        tblCarrinho = new JTable(modeloCarrinho);

        // As colunas "idproduto" (índice 4) e "precoCusto" (índice 5) ficam só no modelo,
        // para uso interno; não são mostradas ao operador de caixa.
        TableColumn colIdProduto = tblCarrinho.getColumnModel().getColumn(4);
        TableColumn colPrecoCusto = tblCarrinho.getColumnModel().getColumn(5);
        // Removing columns from the view leaves the model untouched, so getValueAt(i, 4) and
        // getValueAt(i, 5) still read the hidden values.
        tblCarrinho.removeColumn(colIdProduto);
        tblCarrinho.removeColumn(colPrecoCusto);

        JScrollPane scroll = new JScrollPane(tblCarrinho);

        lblTotal = new JLabel("Total: R$ 0,00");
        lblTotal.setFont(new Font("Tahoma", Font.BOLD, 22));

        // The selected text is stored as-is in tbvendas.formapagamento and shown on the receipt
        // preview.
        cboFormaPagamento = new JComboBox<>(new String[]{"Dinheiro", "Cartão", "PIX"});

        JButton btnRemover = new JButton("Remover Item Selecionado");
        btnRemover.addActionListener(e -> removerItemSelecionado());

        JButton btnAlterarQtd = new JButton("Alterar Quantidade");
        btnAlterarQtd.addActionListener(e -> alterarQuantidadeSelecionada());

        JButton btnFinalizar = new JButton("Finalizar Venda");
        btnFinalizar.setFont(new Font("Tahoma", Font.BOLD, 14));
        btnFinalizar.addActionListener(e -> finalizarVenda());

        JButton btnCancelar = new JButton("Cancelar Venda");
        btnCancelar.addActionListener(e -> cancelarVenda());

        btnReimprimir = new JButton("Reimprimir Último Cupom");
        btnReimprimir.setEnabled(false);
        // Uses whatever idUltimaVenda holds when clicked; the button stays disabled until
        // finalizarVenda commits a sale.
        btnReimprimir.addActionListener(e -> imprimirCupom(idUltimaVenda));

        JPanel painelTopoCarrinho = new JPanel();
        painelTopoCarrinho.add(new JLabel("Forma de Pagamento:"));
        painelTopoCarrinho.add(cboFormaPagamento);
        painelTopoCarrinho.add(btnRemover);
        painelTopoCarrinho.add(btnAlterarQtd);
        painelTopoCarrinho.add(btnReimprimir);

        JPanel painelInferior = new JPanel(new BorderLayout(5, 5));
        painelInferior.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        painelInferior.add(painelTopoCarrinho, BorderLayout.NORTH);
        painelInferior.add(lblTotal, BorderLayout.CENTER);
        JPanel painelAcoes = new JPanel();
        painelAcoes.add(btnCancelar);
        painelAcoes.add(btnFinalizar);
        painelInferior.add(painelAcoes, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(painelPrincipal, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        add(painelInferior, BorderLayout.SOUTH);
    }

    private void buscarClienteParaVenda() {
        String entrada = javax.swing.JOptionPane.showInputDialog(this,
                "Digite o nome, telefone ou WhatsApp do cliente:",
                "Buscar cliente", javax.swing.JOptionPane.QUESTION_MESSAGE);
        // Cancel returns null, and blank input is ignored, so the current customer stays as it is.
        if (entrada == null || entrada.trim().isEmpty()) {
            return;
        }

        List<ClienteVenda> clientes = new ArrayList<>();
        // Matches the term anywhere in the name, phone or WhatsApp, sorted by name and capped at
        // 30 rows to keep the choice list short.
        String sql = "SELECT idcli, nomecli, fonecli, whatsappcli, emailcli, endcli"
                + " FROM tbclientes WHERE nomecli LIKE ? OR fonecli LIKE ?"
                + " OR whatsappcli LIKE ? ORDER BY nomecli LIMIT 30";
        // The same wildcard term fills all three placeholders; input " 99 " becomes "%99%".
        String termo = "%" + entrada.trim() + "%";
        try (PreparedStatement pst = conexao.prepareStatement(sql)) {
            pst.setString(1, termo);
            pst.setString(2, termo);
            pst.setString(3, termo);
            try (ResultSet rs = pst.executeQuery()) {
                while (rs.next()) {
                    clientes.add(new ClienteVenda(rs.getInt("idcli"),
                            rs.getString("nomecli"), rs.getString("fonecli"),
                            rs.getString("whatsappcli"), rs.getString("emailcli"),
                            rs.getString("endcli")));
                }
            }
        } catch (Exception e) {
            // On a query failure the dialog shows the exception message, and the current customer
            // is left unchanged.
            javax.swing.JOptionPane.showMessageDialog(this,
                    "Erro ao buscar cliente: " + e.getMessage());
            return;
        }

        if (clientes.isEmpty()) {
            javax.swing.JOptionPane.showMessageDialog(this, "Nenhum cliente encontrado.");
            return;
        }

        // Passing the list as selection values makes the dialog offer the ClienteVenda.toString
        // labels, with the first match by name preselected; cancel returns null.
        ClienteVenda clienteSelecionado = (ClienteVenda) javax.swing.JOptionPane.showInputDialog(this,
                "Selecione o cliente para identificar o recibo:", "Cliente do recibo",
                javax.swing.JOptionPane.QUESTION_MESSAGE, null, clientes.toArray(), clientes.get(0));
        if (clienteSelecionado != null) {
            clienteVenda = clienteSelecionado;
            lblClienteVenda.setText("Cliente: " + clienteSelecionado.nome
                    + " — " + contatoCliente(clienteSelecionado));
            // Refreshes the preview so the new customer block appears at once.
            atualizarTotal();
        }
    }

    /**
     * WhatsApp wins over phone, and values that are null or only spaces count as missing, so "sem
     * telefone informado" is returned only when both are missing.
     */
    private String contatoCliente(ClienteVenda cliente) {
        if (cliente.whatsapp != null && !cliente.whatsapp.trim().isEmpty()) {
            return "WhatsApp " + cliente.whatsapp;
        }
        if (cliente.telefone != null && !cliente.telefone.trim().isEmpty()) {
            return "Tel. " + cliente.telefone;
        }
        return "sem telefone informado";
    }

    private void limparClienteDaVenda() {
        clienteVenda = null;
        lblClienteVenda.setText("Recibo simples — nenhum cliente selecionado");
        atualizarTotal();
    }

    private void lerCodigoBarras() {
        // The field is cleared before the lookup so the next scan starts empty, even if this one
        // fails.
        String codigo = txtCodigoBarras.getText().trim();
        txtCodigoBarras.setText("");
        if (codigo.isEmpty()) return;

        int quantidade = (Integer) spnQuantidade.getValue();
        // An exact barcode or any name containing the text matches; only the first row returned is
        // used, and without ORDER BY the database decides which row that is when several match.
        String sql = "SELECT idproduto, nome, preco, precocusto, estoque FROM tbprodutos"
                + " WHERE codigobarras = ? OR nome LIKE ?";
        try (PreparedStatement pst = conexao.prepareStatement(sql)) {
            pst.setString(1, codigo);
            pst.setString(2, "%" + codigo + "%");
            try (ResultSet rs = pst.executeQuery()) {
                if (rs.next()) {
                    int idProduto = rs.getInt("idproduto");
                    String nome = rs.getString("nome");
                    BigDecimal preco = rs.getBigDecimal("preco");
                    BigDecimal precoCusto = rs.getBigDecimal("precocusto");
                    // A missing cost becomes zero, so finalizarVenda can later call toPlainString
                    // on column 5.
                    if (precoCusto == null) precoCusto = BigDecimal.ZERO;
                    int estoque = rs.getInt("estoque");
                    // Stock here is the value read at scan time; zero or negative blocks the item
                    // outright.
                    if (estoque <= 0) {
                        JOptionPane.showMessageDialog(null, "Produto sem estoque disponível: " + nome);
                    } else {
                        // The spinner goes back to 1 only when the item was added, so after a
                        // refusal the quantity is kept for the next try.
                        if (adicionarAoCarrinho(idProduto, nome, preco, precoCusto, quantidade, estoque)) {
                            spnQuantidade.setValue(1);
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(null, "Produto não encontrado para: " + codigo);
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Erro ao buscar produto: " + e.getMessage());
        }
    }

    /**
     * Returns true if the cart changed. The stock limit covers the whole quantity in the cart:
     * with 3 already in the cart, stock 5 and a new scan of 4, novaQtd is 7 and the scan is
     * refused.
     */
    private boolean adicionarAoCarrinho(int idProduto, String nome, BigDecimal preco,
            BigDecimal precoCusto, int quantidade, int estoque) {
        // Se o produto já está no carrinho, soma a quantidade à linha existente em vez de
        // criar uma linha duplicada.
        for (int i = 0; i < modeloCarrinho.getRowCount(); i++) {
            // Column 4 is read through Number because it holds the boxed product id.
            if (((Number) modeloCarrinho.getValueAt(i, 4)).intValue() == idProduto) {
                int qtdNoCarrinho = (Integer) modeloCarrinho.getValueAt(i, 1);
                int novaQtd = qtdNoCarrinho + quantidade;
                if (novaQtd > estoque) {
                    JOptionPane.showMessageDialog(null,
                            "Estoque insuficiente para " + nome + ". Disponível: " + estoque
                                    + ", já no carrinho: " + qtdNoCarrinho);
                    return false;
                }
                modeloCarrinho.setValueAt(novaQtd, i, 1);
                // The merged row's subtotal is the price just read from tbprodutos times the new
                // total quantity, e.g. 2.50 x 5 = 12.50.
                modeloCarrinho.setValueAt(preco.multiply(BigDecimal.valueOf(novaQtd)), i, 3);
                atualizarTotal();
                return true;
            }
        }

        // A new row faces the same rule against the scanned quantity alone.
        if (quantidade > estoque) {
            JOptionPane.showMessageDialog(null, "Estoque insuficiente para " + nome
                    + ". Disponível: " + estoque);
            return false;
        }
        modeloCarrinho.addRow(new Object[]{
                nome, quantidade, preco, preco.multiply(BigDecimal.valueOf(quantidade)), idProduto, precoCusto});
        atualizarTotal();
        return true;
    }

    private void removerItemSelecionado() {
        // No sorter or filter is set on the table, so the selected view row is also the model row.
        int selectedRow = tblCarrinho.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(null, "Selecione um item do carrinho para remover");
            return;
        }
        // Removes without confirmation; the total and preview follow.
        modeloCarrinho.removeRow(selectedRow);
        atualizarTotal();
    }

    private void alterarQuantidadeSelecionada() {
        int selectedRow = tblCarrinho.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(null, "Selecione um item do carrinho para alterar a quantidade");
            return;
        }

        // Prefilled with the current quantity; cancel gives null and leaves the row unchanged.
        String entrada = JOptionPane.showInputDialog(null, "Nova quantidade:",
                modeloCarrinho.getValueAt(selectedRow, 1));
        if (entrada == null) return;

        int novaQtd;
        try {
            novaQtd = Integer.parseInt(entrada.trim());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(null, "Quantidade inválida");
            return;
        }

        // Zero is refused rather than treated as removal, so rows are deleted only through the
        // remove button.
        if (novaQtd <= 0) {
            JOptionPane.showMessageDialog(null, "A quantidade deve ser maior que zero. Para remover o item, use \"Remover Item Selecionado\"");
            return;
        }

        // Revalida contra o estoque atual no banco, não só o valor lido ao bipar o produto.
        int estoqueDisponivel = consultarEstoque(((Number) modeloCarrinho.getValueAt(selectedRow, 4)).intValue());
        // A result of -1 from consultarEstoque skips the check. With stock 4 in the database, a
        // new quantity of 6 is refused and 4 is accepted.
        if (estoqueDisponivel >= 0 && novaQtd > estoqueDisponivel) {
            JOptionPane.showMessageDialog(null, "Estoque insuficiente. Disponível: " + estoqueDisponivel);
            return;
        }

        // Uses the unit price stored when the item was scanned; only quantity and subtotal are
        // rewritten.
        BigDecimal precoUnit = (BigDecimal) modeloCarrinho.getValueAt(selectedRow, 2);
        modeloCarrinho.setValueAt(novaQtd, selectedRow, 1);
        modeloCarrinho.setValueAt(precoUnit.multiply(BigDecimal.valueOf(novaQtd)), selectedRow, 3);
        atualizarTotal();
    }

    /** Consulta o estoque atual de um produto, direto no banco; -1 se não encontrado ou em caso de erro. */
    private int consultarEstoque(int idProduto) {
        String sql = "SELECT estoque FROM tbprodutos WHERE idproduto = ?";
        try (PreparedStatement pst = conexao.prepareStatement(sql)) {
            pst.setInt(1, idProduto);
            try (ResultSet rs = pst.executeQuery()) {
                if (rs.next()) return rs.getInt("estoque");
            }
        } catch (Exception e) {
            // se não der para consultar, retorna -1 e a alteração segue sem bloqueio
        }
        return -1;
    }

    /**
     * Central refresh after every cart or customer change: sums column 3 at full precision and
     * rounds only for display, e.g. subtotals 3.335 and 1.2 sum to 4.535, shown as 4.54.
     */
    private void atualizarTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < modeloCarrinho.getRowCount(); i++) {
            total = total.add((BigDecimal) modeloCarrinho.getValueAt(i, 3));
        }
        lblTotal.setText("Total: R$ " + total.setScale(2, RoundingMode.HALF_UP));
        atualizarPreviewCarrinho(total);
    }

    private void atualizarPreviewCarrinho(BigDecimal total) {
        // With no main window there is nowhere to show the preview.
        if (principal == null) return;

        StringBuilder texto = new StringBuilder();
        texto.append("CARRINHO\n");
        texto.append("------------------------\n\n");
        // The customer block appears only when one is selected; the address line is skipped when
        // null or blank.
        if (clienteVenda != null) {
            texto.append("Cliente: ").append(clienteVenda.nome).append("\n");
            texto.append(contatoCliente(clienteVenda)).append("\n");
            if (clienteVenda.endereco != null && !clienteVenda.endereco.trim().isEmpty()) {
                texto.append(clienteVenda.endereco).append("\n");
            }
            texto.append("------------------------\n\n");
        }

        if (modeloCarrinho.getRowCount() == 0) {
            texto.append("Carrinho vazio.\n");
            texto.append("Bipe um produto para começar.\n\n");
        } else {
            for (int i = 0; i < modeloCarrinho.getRowCount(); i++) {
                // Each item is shown as its name, then quantity x unit price = subtotal, with both
                // amounts rounded to two places.
                String nome = (String) modeloCarrinho.getValueAt(i, 0);
                int qtd = (Integer) modeloCarrinho.getValueAt(i, 1);
                BigDecimal precoUnit = (BigDecimal) modeloCarrinho.getValueAt(i, 2);
                BigDecimal subtotal = (BigDecimal) modeloCarrinho.getValueAt(i, 3);
                texto.append(nome).append("\n");
                texto.append("  ").append(qtd).append(" x R$ ")
                        .append(precoUnit.setScale(2, RoundingMode.HALF_UP))
                        .append(" = R$ ")
                        .append(subtotal.setScale(2, RoundingMode.HALF_UP))
                        .append("\n\n");
            }
        }

        texto.append("------------------------\n");
        texto.append("TOTAL: R$ ").append(total.setScale(2, RoundingMode.HALF_UP));
        principal.mostrarPreviewPdv(texto.toString());
    }

    private void cancelarVenda() {
        // An empty cart returns silently with no dialog; the selected customer is kept in both
        // outcomes.
        if (modeloCarrinho.getRowCount() == 0) return;
        int escolha = JOptionPane.showConfirmDialog(null,
                "Cancelar a venda e limpar o carrinho?", "Atenção", JOptionPane.YES_NO_OPTION);
        if (escolha == JOptionPane.YES_OPTION) {
            modeloCarrinho.setRowCount(0);
            atualizarTotal();
        }
    }

    private void finalizarVenda() {
        if (modeloCarrinho.getRowCount() == 0) {
            JOptionPane.showMessageDialog(null, "Carrinho vazio");
            return;
        }
        int escolha = JOptionPane.showConfirmDialog(null,
                "Confirma a finalização desta venda?", "Atenção", JOptionPane.YES_NO_OPTION);
        if (escolha != JOptionPane.YES_OPTION) return;

        // Every write below runs in one transaction, so any exception rolls back the header, items
        // and stock changes together.
        try {
            conexao.setAutoCommit(false);

            // The total is recomputed from the model at save time rather than parsed from the
            // label, keeping full precision.
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < modeloCarrinho.getRowCount(); i++) {
                total = total.add((BigDecimal) modeloCarrinho.getValueAt(i, 3));
            }

            int idVenda;
            // data gravada no horário local da máquina (datetime('now','localtime')).
            String sqlVenda = "INSERT INTO tbvendas(data, total, formapagamento, operador, idcli)"
                    + " VALUES (datetime('now','localtime'), ?, ?, ?, ?)";
            // The generated key of the new tbvendas row becomes the idvenda of every item row and
            // the id used for printing.
            try (PreparedStatement pstVenda = conexao.prepareStatement(sqlVenda,
                    PreparedStatement.RETURN_GENERATED_KEYS)) {
                // Amounts are bound as plain decimal strings; a BigDecimal of 1E+1 is sent as
                // "10", not in scientific notation.
                pstVenda.setString(1, total.toPlainString());
                pstVenda.setString(2, (String) cboFormaPagamento.getSelectedItem());
                // The operator name is read from the static field on TelaPrincipal at save time.
                pstVenda.setString(3, TelaPrincipal.operadorAtual);
                // Sem cliente selecionado (recibo simples), a venda fica sem vínculo de cliente.
                if (clienteVenda == null) {
                    pstVenda.setNull(4, java.sql.Types.INTEGER);
                } else {
                    pstVenda.setInt(4, clienteVenda.id);
                }
                pstVenda.executeUpdate();
                try (ResultSet generatedKeys = pstVenda.getGeneratedKeys()) {
                    // The first column of the generated-key row is the new sale id.
                    generatedKeys.next();
                    idVenda = generatedKeys.getInt(1);
                }
            }

            String sqlItem = "INSERT INTO tbvendas_itens(idvenda, idproduto, nomeproduto, quantidade,"
                    + " precounitario, subtotal, precocusto) VALUES (?,?,?,?,?,?,?)";
            String sqlEstoque = "UPDATE tbprodutos SET estoque = estoque - ? WHERE idproduto = ?";

            // Receipt lines are collected inside the loop because the cart model is already
            // cleared when the receipt preview is built.
            StringBuilder textoItens = new StringBuilder();
            for (int i = 0; i < modeloCarrinho.getRowCount(); i++) {
                String nome = (String) modeloCarrinho.getValueAt(i, 0);
                int qtd = (Integer) modeloCarrinho.getValueAt(i, 1);
                BigDecimal precoUnit = (BigDecimal) modeloCarrinho.getValueAt(i, 2);
                BigDecimal subtotal = (BigDecimal) modeloCarrinho.getValueAt(i, 3);
                int idProduto = ((Number) modeloCarrinho.getValueAt(i, 4)).intValue();
                BigDecimal precoCusto = (BigDecimal) modeloCarrinho.getValueAt(i, 5);

                // Name, unit price and cost are copied from the cart row into the item row, not
                // looked up again in tbprodutos.
                try (PreparedStatement pstItem = conexao.prepareStatement(sqlItem)) {
                    pstItem.setInt(1, idVenda);
                    pstItem.setInt(2, idProduto);
                    pstItem.setString(3, nome);
                    pstItem.setInt(4, qtd);
                    pstItem.setString(5, precoUnit.toPlainString());
                    pstItem.setString(6, subtotal.toPlainString());
                    pstItem.setString(7, precoCusto.toPlainString());
                    pstItem.executeUpdate();
                }

                // A relative UPDATE lowers stock by the sold quantity inside the same transaction
                // as the item rows.
                try (PreparedStatement pstEstoque = conexao.prepareStatement(sqlEstoque)) {
                    pstEstoque.setInt(1, qtd);
                    pstEstoque.setInt(2, idProduto);
                    pstEstoque.executeUpdate();
                }

                textoItens.append(nome).append("\n");
                textoItens.append("  ").append(qtd).append(" x R$ ")
                        .append(precoUnit.setScale(2, RoundingMode.HALF_UP))
                        .append(" = R$ ")
                        .append(subtotal.setScale(2, RoundingMode.HALF_UP)).append("\n\n");
            }

            // Commit comes before any UI change; auto-commit is restored so later statements on
            // the shared connection commit on their own.
            conexao.commit();
            conexao.setAutoCommit(true);

            // Set only after a successful commit, so reprinting points to a saved sale.
            idUltimaVenda = idVenda;
            btnReimprimir.setEnabled(true);
            String formaPagamento = (String) cboFormaPagamento.getSelectedItem();

            // Clearing the cart and refocusing the barcode field prepare the window for the next
            // sale before the receipt dialogs appear.
            modeloCarrinho.setRowCount(0);
            atualizarTotal();
            txtCodigoBarras.requestFocusInWindow();

            if (principal != null) {
                // Replaces the cart preview with the receipt text; montarTextoCupomPreview still
                // reads clienteVenda, which is why the customer is cleared only at the end.
                principal.mostrarPreviewPdv(montarTextoCupomPreview(idVenda, total, formaPagamento, textoItens.toString()));
            }

            int opcaoImprimir = JOptionPane.showConfirmDialog(null,
                    "Venda nº " + idVenda + " finalizada com sucesso! Total: R$ "
                            + total.setScale(2, RoundingMode.HALF_UP) + "\nDeseja imprimir o cupom?",
                    "Venda finalizada", JOptionPane.YES_NO_OPTION);
            if (opcaoImprimir == JOptionPane.YES_OPTION) {
                imprimirCupom(idVenda);
            }

            // Runs last for that reason; its atualizarTotal call then refreshes the preview from
            // the now empty cart.
            limparClienteDaVenda();
        } catch (Exception e) {
            try {
                // If the failure came before commit, this undoes whatever part of the sale was
                // written and then restores auto-commit; the cart and customer stay, so the sale
                // can be retried.
                conexao.rollback();
                conexao.setAutoCommit(true);
            } catch (Exception ignored) {
                // nada a fazer se o rollback também falhar
            }
            JOptionPane.showMessageDialog(null, "Erro ao finalizar venda: " + e.getMessage());
        }
    }

    /**
     * Builds the on-screen receipt from the values passed in, because the cart is already empty
     * when it runs; the date printed is the machine's current time, not the stored sale time.
     */
    private String montarTextoCupomPreview(int idVenda, BigDecimal total, String formaPagamento, String textoItens) {
        StringBuilder texto = new StringBuilder();
        texto.append("CUPOM NÃO FISCAL\n");
        texto.append("Venda nº ").append(idVenda).append("\n");
        texto.append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date())).append("\n");
        if (clienteVenda != null) {
            texto.append("Cliente: ").append(clienteVenda.nome).append("\n");
            texto.append(contatoCliente(clienteVenda)).append("\n");
            if (clienteVenda.endereco != null && !clienteVenda.endereco.trim().isEmpty()) {
                texto.append(clienteVenda.endereco).append("\n");
            }
        }
        texto.append("------------------------\n\n");
        texto.append(textoItens);
        texto.append("------------------------\n");
        texto.append("TOTAL: R$ ").append(total.setScale(2, RoundingMode.HALF_UP)).append("\n");
        texto.append("Pagamento: ").append(formaPagamento).append("\n\n");
        texto.append("Obrigado pela preferência!\nVolte sempre.");
        return texto.toString();
    }

    private void imprimirCupom(int idVenda) {
        // 0 is the initial idUltimaVenda, so this catches a reprint before any sale.
        if (idVenda <= 0) {
            JOptionPane.showMessageDialog(null, "Nenhuma venda finalizada nesta sessão para reimprimir");
            return;
        }
        try {
            HashMap<String, Object> parametros = new HashMap<>();
            // The report receives the sale id and company data as parameters and gets conexao to
            // run its query.
            parametros.put("idvenda", idVenda);

            // Dados da empresa passados como parâmetros do cupom.
            Properties dadosEmpresa = DadosEmpresa.carregar();
            // Missing properties fall back to empty strings, so each parameter gets a value.
            parametros.put("empresaNome", dadosEmpresa.getProperty("nome", ""));
            parametros.put("empresaEndereco", dadosEmpresa.getProperty("endereco", ""));
            parametros.put("empresaTelefone", dadosEmpresa.getProperty("telefone", ""));
            parametros.put("empresaDocumento", dadosEmpresa.getProperty("documento", ""));
            // Caminho do logo — ver LogoEmpresa.
            parametros.put("logoPath", LogoEmpresa.caminhoAtual());
            // Mensagem de rodapé — ver ConfigCupom.
            parametros.put("rodape", ConfigCupom.carregar().getProperty("rodape", ""));

            JasperPrint jp = JasperFillManager.fillReport(
                    CaminhosProjeto.relatorio("Cupom.jasper"), parametros, conexao);
            cortarNoTamanhoDoConteudo(jp);
            // false keeps the application running when the viewer window is closed.
            JasperViewer.viewReport(jp, false);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Erro ao emitir o cupom: " + e.getMessage());
        }
    }

    /**
     * Reduz a altura da página do relatório até o fim do último elemento desenhado,
     * somando a margem inferior, para não sobrar área em branco no fim do cupom.
     */
    private void cortarNoTamanhoDoConteudo(JasperPrint jp) {
        // Takes the lowest bottom edge over all elements on all pages. Elements ending at 180 and
        // 412 with a bottom margin of 10 give a page height of 422, and every page gets that one
        // height.
        int alturaConteudo = 0;
        for (JRPrintPage pagina : jp.getPages()) {
            for (JRPrintElement elemento : pagina.getElements()) {
                alturaConteudo = Math.max(alturaConteudo, elemento.getY() + elemento.getHeight());
            }
        }
        // A report with no elements keeps its original height.
        if (alturaConteudo > 0) {
            jp.setPageHeight(alturaConteudo + jp.getBottomMargin());
        }
    }
}
