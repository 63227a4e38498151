package br.com.os;

import br.com.os.dal.ModuloConexao;
import br.com.os.telas.TelaPrincipal;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.concurrent.Callable;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.view.JasperViewer;

import javax.swing.JButton;
import javax.swing.JInternalFrame;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.Robot;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.timing.Condition;
import org.assertj.swing.timing.Pause;
import org.junit.After;
import org.junit.Before;

import stub.ServidorRemoto;

/**
 * Base of the tests. Each test class runs in a JVM of its own (surefire reuseForks=false), so this
 * static block gives it a fresh database made from the template and a stand-in server, before any
 * program class reads the properties.
 */
public abstract class TesteBase {

    protected static final ServidorRemoto SERVIDOR;
    protected static final String LOGIN = "loja@teste.com";

    static {
        try {
            File dados = Files.createTempDirectory("prjos-dados").toFile();
            System.setProperty("prjos.data.dir", dados.getAbsolutePath());
            SERVIDOR = ServidorRemoto.iniciar(0, null, null);
            System.setProperty("prjos.api.url", SERVIDOR.urlApi());
            System.setProperty("prjos.update.url", SERVIDOR.urlVersao());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected Robot robot;
    protected FrameFixture principal;

    @Before
    public void iniciarRobo() {
        robot = BasicRobot.robotWithNewAwtHierarchy();
        robot.settings().delayBetweenEvents(20);
    }

    @After
    public void encerrarRobo() {
        robot.cleanUp();
    }

    /**
     * Sets the session fields as TelaLogin.logar does for an "admin" licence, with the operator
     * Administrador chosen, then opens the main window.
     */
    protected FrameFixture abrirPrincipal() {
        TelaPrincipal.loginLicencaAtual = LOGIN;
        TelaPrincipal.licencaAdminAtual = true;
        TelaPrincipal.ownerTokenAtual = "";
        TelaPrincipal.suporteTokenAtual = ServidorRemoto.tokenSuporte(LOGIN);
        TelaPrincipal.operadorAtual = "Administrador";
        TelaPrincipal tela = GuiActionRunner.execute(() -> {
            TelaPrincipal t = new TelaPrincipal();
            t.setVisible(true);
            TelaPrincipal.atualizarStatusAssinatura("trial", "2027-03-01");
            TelaPrincipal.menRel.setEnabled(true);
            TelaPrincipal.menRelResumo.setEnabled(true);
            TelaPrincipal.menRelVendas.setEnabled(true);
            TelaPrincipal.menCadOperadores.setEnabled(true);
            TelaPrincipal.lblUsuario.setText("Loja Teste");
            return t;
        });
        principal = new FrameFixture(robot, tela);
        // Maximized as a window manager does when the program starts.
        GuiActionRunner.execute(() -> tela.setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())));
        return principal;
    }

    /** The internal frame with this title, once it shows on the main window's desktop. */
    protected JInternalFrameFixture quadro(String titulo) {
        JInternalFrame f = robot.finder().find(new GenericTypeMatcher<JInternalFrame>(JInternalFrame.class) {
            @Override
            protected boolean isMatching(JInternalFrame c) {
                return titulo.equals(c.getTitle());
            }
        });
        return new JInternalFrameFixture(robot, f);
    }

    /** A new connection to the test database. */
    protected static Connection banco() {
        return ModuloConexao.conectorLocal();
    }

    /** The next option pane that shows up. */
    protected JOptionPaneFixture dialogo() {
        return JOptionPaneFinder.findOptionPane().withTimeout(10000).using(robot);
    }

    /**
     * Waits for an option pane, checks that its message contains the text, and presses OK. Under Xvfb
     * with no window manager a robot click can miss a freshly placed dialog, and the main window is
     * left unfocused once the dialog closes, so the button is pressed directly and a click on the
     * main window gives the focus back.
     */
    protected void confirmarMensagem(String trecho) {
        JOptionPaneFixture d = dialogo();
        d.requireMessage(java.util.regex.Pattern.compile("(?s).*" + java.util.regex.Pattern.quote(trecho) + ".*"));
        JButton ok = d.okButton().target();
        GuiActionRunner.execute(() -> ok.doClick());
        if (principal != null) {
            esperar("foco na janela principal", () -> {
                if (!principal.target().isFocused()) {
                    robot.click(TelaPrincipal.lblUsuario);
                }
                return principal.target().isFocused();
            });
        }
    }

    /** Waits until the condition holds, for at most thirty seconds (a report's first fill is slow). */
    protected static void esperar(String descricao, Callable<Boolean> condicao) {
        Pause.pause(new Condition(descricao) {
            @Override
            public boolean test() {
                try {
                    return Boolean.TRUE.equals(condicao.call());
                } catch (Exception e) {
                    return false;
                }
            }
        }, 30000);
    }

    /** Waits for a JasperViewer window and returns the report that it shows. */
    protected JasperPrint relatorioAberto() {
        JasperPrint[] achado = new JasperPrint[1];
        esperar("visualizador do relatório", () -> {
            achado[0] = GuiActionRunner.execute(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof JasperViewer && f.isShowing()) {
                        JRViewer v = procurarViewer(f);
                        if (v != null) {
                            f.dispose();
                            return jasperPrintDe(v);
                        }
                    }
                }
                return null;
            });
            return achado[0] != null;
        });
        return achado[0];
    }

    private static JRViewer procurarViewer(Container c) {
        for (Component filho : c.getComponents()) {
            if (filho instanceof JRViewer) {
                return (JRViewer) filho;
            }
            if (filho instanceof Container) {
                JRViewer v = procurarViewer((Container) filho);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static JasperPrint jasperPrintDe(JRViewer viewer) {
        try {
            java.lang.reflect.Field f = JRViewer.class.getDeclaredField("viewerContext");
            f.setAccessible(true);
            Object contexto = f.get(viewer);
            return (JasperPrint) contexto.getClass().getMethod("getJasperPrint").invoke(contexto);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** All the text of a filled report, one element per line. */
    protected static String texto(JasperPrint print) {
        StringBuilder sb = new StringBuilder();
        for (JRPrintPage pagina : print.getPages()) {
            juntarTexto(pagina.getElements(), sb);
        }
        return sb.toString();
    }

    private static void juntarTexto(java.util.List<JRPrintElement> elementos, StringBuilder sb) {
        for (JRPrintElement e : elementos) {
            if (e instanceof JRPrintText) {
                sb.append(((JRPrintText) e).getFullText()).append('\n');
            } else if (e instanceof JRPrintFrame) {
                juntarTexto(((JRPrintFrame) e).getElements(), sb);
            }
        }
    }
}
