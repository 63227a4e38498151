/*
 * Exercises the Opções and Ajuda menus of the main window: Sobre, Dados da Empresa, the OS form
 * and receipt footer settings, and backup with restore. Each value typed carries marca, a
 * per-instance tag made from nanoTime, so a value read back cannot be one left by an earlier run.
 * Menus are reached through menu, which first waits for the main window to be active so that a
 * dialog still closing does not swallow the click. Settings tests save, reopen the same dialog and
 * read the fields back. The backup test compares the copy with the database file and restores it
 * to bring back a deleted client.
 */
package br.com.os.telas;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.os.TesteBase;
import br.com.os.dal.ModuloConexao;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;

import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.finder.JFileChooserFinder;
import org.assertj.swing.finder.WindowFinder;
import org.assertj.swing.fixture.JFileChooserFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.junit.Test;

public class OpcoesTeste extends TesteBase {

    /** Unique per test: the settings files are shared by the tests of this class. */
    private final String marca = "T" + System.nanoTime();

    /** Clicks a menu item once the main window is active and no dialog blocks it. */
    private void menu(String... caminho) {
        // Clicking the content pane brings the main window forward; the wait then lasts until it
        // is really active before the menu is used.
        robot.click(((JFrame) principal.target()).getContentPane());
        esperar("janela principal ativa", () -> principal.target().isActive());
        principal.menuItemWithPath(caminho).click();
    }

    private JOptionPaneFixture abrirOpcao(String item) {
        menu("Opções", item);
        // The dialog's title is the same text as its menu item.
        return dialogo(item);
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
            // Each field gets the first three letters of its label plus marca, e.g. "Nome da
            // Empresa:" gives "Nom" + marca, which the main window label must then show.
            campo(d.target(), r).deleteText().enterText(r.substring(0, 3) + marca);
        }
        responder(d, JOptionPaneFixture::okButton);
        principal.label(JLabelMatcher.withText("Nom" + marca)).requireVisible();

        // Reopening shows the saved values read back into the fields.
        d = abrirOpcao("Dados da Empresa");
        for (String r : rotulos) {
            campo(d.target(), r).requireText(r.substring(0, 3) + marca);
        }
    }

    @Test
    public void formularioDaOsERodapeDoCupomSalvosERelidos() throws Exception {
        abrirPrincipal();
        JOptionPaneFixture d = abrirOpcao("Personalizar Formulário da OS");
        // Typing the first letter moves to the next model (they all start with "Modelo").
        int modelo = (d.comboBox().target().getSelectedIndex() + 1) % 3;
        d.comboBox().pressAndReleaseKeys(KeyEvent.VK_M).requireSelection(modelo);
        d.textBox().deleteText().enterText("Obs " + marca);
        responder(d, JOptionPaneFixture::okButton);
        confirmarMensagem("salva com sucesso");
        d = abrirOpcao("Personalizar Formulário da OS");
        d.comboBox().requireSelection(modelo);
        d.textBox().requireText("Obs " + marca);
        // Cancel closes the reopened dialog so the next menu item can be used.
        responder(d, JOptionPaneFixture::cancelButton);

        d = abrirOpcao("Personalizar Rodapé do Cupom");
        d.textBox().deleteText().enterText("Volte " + marca);
        responder(d, JOptionPaneFixture::okButton);
        confirmarMensagem("salva com sucesso");
        abrirOpcao("Personalizar Rodapé do Cupom").textBox().requireText("Volte " + marca);
        // Both are kept in the data folder, beside the database.
        assertThat(Files.readString(new File(ModuloConexao.PASTA_BANCO_LOCAL, "config_formulario.properties").toPath())).contains(marca);
        assertThat(Files.readString(new File(ModuloConexao.PASTA_BANCO_LOCAL, "config_cupom.properties").toPath())).contains(marca);
    }

    @Test
    public void backupERestauracaoTrazemDeVoltaClienteApagado() throws Exception {
        // A fresh temporary folder, so copia.db does not exist before the backup.
        File copia = new File(Files.createTempDirectory("backup").toFile(), "copia.db");
        executar("INSERT INTO tbclientes(nomecli, fonecli) VALUES (?, ?)", marca, "1111-2222");
        abrirPrincipal();
        menu("Opções", "Fazer Backup do Banco de Dados");
        escolherArquivo(copia);
        confirmarMensagem("Backup salvo com sucesso");
        // Files.mismatch returns -1 only when both files have the same bytes.
        assertThat(Files.mismatch(copia.toPath(), Paths.get(ModuloConexao.CAMINHO_BANCO_LOCAL))).isEqualTo(-1L);

        // The client is deleted after the backup, so only a restore can bring it back.
        executar("DELETE FROM tbclientes WHERE nomecli = ?", marca);
        menu("Opções", "Restaurar Backup");
        JOptionPaneFixture d = dialogo("Restaurar um backup");
        // The restore asks for confirmation before the file chooser appears.
        responder(d, JOptionPaneFixture::yesButton);
        escolherArquivo(copia);
        confirmarMensagem("Backup restaurado com sucesso");
        assertThat(consultar("SELECT fonecli FROM tbclientes WHERE nomecli = ?", marca)).isEqualTo("1111-2222");
    }

    private void escolherArquivo(File arquivo) {
        // Waits up to 10 seconds for the chooser; the absolute path is typed and Enter accepts it.
        JFileChooserFixture fc = JFileChooserFinder.findFileChooser().withTimeout(10000).using(robot);
        fc.fileNameTextBox().setText(arquivo.getAbsolutePath()).pressAndReleaseKeys(KeyEvent.VK_ENTER);
    }
}
