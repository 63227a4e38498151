package br.com.os.telas;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.os.TesteBase;
import br.com.os.dal.ModuloConexao;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.JButtonFixture;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.junit.Test;

public class OpcoesTeste extends TesteBase {

    /** Unique per run: the settings files are shared by every test class of a run. */
    private final String marca = "T" + System.nanoTime();

    /** Clicks a menu item once the main window is active and no dialog blocks it. */
    private void menu(String... caminho) {
        robot.click(((JFrame) principal.target()).getContentPane());
        esperar("janela principal ativa", () -> principal.target().isActive());
        principal.menuItemWithPath(caminho).click();
    }

    private JOptionPaneFixture abrirOpcao(String item) {
        menu("Opções", item);
        return dialogo();
    }

    /**
     * Presses a dialog button with the keyboard, then waits for the dialog to close. Under Xvfb
     * with no window manager a dialog's reported place is sometimes not where it shows, so a
     * mouse click can miss it.
     */
    private void apertar(JOptionPaneFixture d, JButtonFixture botao) {
        botao.pressAndReleaseKeys(KeyEvent.VK_SPACE);
        esperar("diálogo fechado", () -> !d.target().isShowing());
    }

    private void confirmar(String trecho) {
        JOptionPaneFixture d = dialogo().requireMessage(Pattern.compile("(?s).*" + Pattern.quote(trecho) + ".*"));
        apertar(d, d.okButton());
    }

    /** The text field placed right after the label with this text. */
    private JTextComponentFixture campo(JOptionPaneFixture d, String rotulo) {
        JLabel l = robot.finder().find(d.target(), JLabelMatcher.withText(rotulo));
        Container pai = l.getParent();
        int i = Arrays.asList(pai.getComponents()).indexOf(l);
        return new JTextComponentFixture(robot, (JTextComponent) pai.getComponent(i + 1));
    }

    @Test
    public void sobreAbreAJanela() {
        abrirPrincipal();
        menu("Ajuda", "Sobre");
        WindowFinder.findFrame(TelaSobre.class).using(robot).requireVisible().requireTitle("Sobre a Alfa Softwares");
    }

    @Test
    public void dadosDaEmpresaSalvosRelidosENoRotulo() {
        abrirPrincipal();
        JOptionPaneFixture d = abrirOpcao("Dados da Empresa");
        String[] rotulos = {"Nome da Empresa:", "Endereço:", "Telefone:", "CNPJ/CPF:"};
        for (String r : rotulos) {
            campo(d, r).deleteText().enterText(r.substring(0, 3) + marca);
        }
        apertar(d, d.okButton());
        principal.label(JLabelMatcher.withText("Nom" + marca)).requireVisible();

        d = abrirOpcao("Dados da Empresa");
        for (String r : rotulos) {
            campo(d, r).requireText(r.substring(0, 3) + marca);
        }
    }

    @Test
    public void formularioDaOsERodapeDoCupomSalvosERelidos() {
        abrirPrincipal();
        JOptionPaneFixture d = abrirOpcao("Personalizar Formulário da OS");
        // Typing the first letter moves to the next model (they all start with "Modelo").
        int modelo = (d.comboBox().target().getSelectedIndex() + 1) % 3;
        d.comboBox().pressAndReleaseKeys(KeyEvent.VK_M).requireSelection(modelo);
        d.textBox().deleteText().enterText("Obs " + marca);
        apertar(d, d.okButton());
        confirmar("salva com sucesso");
        d = abrirOpcao("Personalizar Formulário da OS");
        d.comboBox().requireSelection(modelo);
        d.textBox().requireText("Obs " + marca);
        apertar(d, d.cancelButton());

        d = abrirOpcao("Personalizar Rodapé do Cupom");
        d.textBox().deleteText().enterText("Volte " + marca);
        apertar(d, d.okButton());
        confirmar("salva com sucesso");
        abrirOpcao("Personalizar Rodapé do Cupom").textBox().requireText("Volte " + marca);
    }

    @Test
    public void backupERestauracaoTrazemDeVoltaClienteApagado() throws Exception {
        File copia = new File(Files.createTempDirectory("backup").toFile(), "copia.db");
        executar("INSERT INTO tbclientes(nomecli, fonecli) VALUES (?, ?)", marca, "1111-2222");
        abrirPrincipal();
        menu("Opções", "Fazer Backup do Banco de Dados");
        escolherArquivo(copia);
        confirmar("Backup salvo com sucesso");
        assertThat(Files.mismatch(copia.toPath(), Paths.get(ModuloConexao.CAMINHO_BANCO_LOCAL))).isEqualTo(-1L);

        executar("DELETE FROM tbclientes WHERE nomecli = ?", marca);
        menu("Opções", "Restaurar Backup");
        JOptionPaneFixture d = dialogo().requireMessage(Pattern.compile("(?s)Restaurar um backup.*"));
        apertar(d, d.yesButton());
        escolherArquivo(copia);
        confirmar("Backup restaurado com sucesso");
        try (Connection c = banco(); PreparedStatement ps = c.prepareStatement(
                "SELECT fonecli FROM tbclientes WHERE nomecli = ?")) {
            ps.setString(1, marca);
            ResultSet rs = ps.executeQuery();
            assertThat(rs.next()).isTrue();
            assertThat(rs.getString(1)).isEqualTo("1111-2222");
        }
    }

    private void escolherArquivo(File arquivo) {
        JFileChooserFixture fc = JFileChooserFinder.findFileChooser().withTimeout(10000).using(robot);
        fc.fileNameTextBox().setText(arquivo.getAbsolutePath()).pressAndReleaseKeys(KeyEvent.VK_ENTER);
    }

    private static void executar(String sql, String... valores) throws Exception {
        try (Connection c = banco(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setString(i + 1, valores[i]);
            }
            ps.executeUpdate();
        }
    }
}
