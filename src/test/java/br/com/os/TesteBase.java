package br.com.os;

import br.com.os.dal.ModuloConexao;
import br.com.os.telas.TelaPrincipal;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Function;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.view.JasperViewer;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.core.Robot;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.finder.JOptionPaneFinder;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JButtonFixture;
import org.assertj.swing.fixture.JInternalFrameFixture;
import org.assertj.swing.fixture.JOptionPaneFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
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
            // Any setup failure fails class loading, so no test in the class runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    protected Robot robot;
    protected FrameFixture principal;

    @Before
    public void iniciarRobo() {
        // A new AWT hierarchy per test, so lookups see only windows opened after this point.
        robot = BasicRobot.robotWithNewAwtHierarchy();
        robot.settings().delayBetweenEvents(20);
    }

    @After
    public void encerrarRobo() {
        // Closes the windows opened during the test and releases the robot's input.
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
        // The frame is built, shown and set up on the event thread.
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
        // The lookup fails when no frame, or more than one, has this title.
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
        // Each call opens a new connection. executar and consultar close theirs when done.
        return ModuloConexao.conectorLocal();
    }

    /** Runs an INSERT, UPDATE or DELETE on the test database with these parameters. */
    protected static void executar(String sql, Object... valores) throws Exception {
        try (Connection c = banco(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                // Parameters are 1-based. setObject leaves the SQL type to the driver, based on
                // the Java value.
                ps.setObject(i + 1, valores[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The first column of the first row of a query on the test database, as text. */
    protected static String consultar(String sql, Object... valores) throws Exception {
        try (Connection c = banco(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                ps.setObject(i + 1, valores[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // null when the query returns no rows.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * The option pane whose message, or whose dialog's title, contains the text. Matching on the
     * text keeps a pane that was just answered, and may still be showing, from being taken.
     */
    protected JOptionPaneFixture dialogo(String trecho) {
        return JOptionPaneFinder.findOptionPane(new GenericTypeMatcher<JOptionPane>(JOptionPane.class) {
            @Override
            protected boolean isMatching(JOptionPane p) {
                Window w = SwingUtilities.getWindowAncestor(p);
                // String.valueOf turns a null message or title into "null" instead of throwing.
                return String.valueOf(p.getMessage()).contains(trecho)
                        || w instanceof Dialog && String.valueOf(((Dialog) w).getTitle()).contains(trecho);
            }
        }).withTimeout(10000).using(robot);
    }

    /**
     * Presses a button of the pane and waits until the pane has closed. Under Xvfb with no window
     * manager Java may believe a fresh pane sits elsewhere than it is drawn, so a robot click can
     * miss it, and no window keeps the focus once it closes: the button is pressed from the event
     * thread, and the main window, when open, gets the focus back unless another dialog took it.
     */
    protected void responder(JOptionPaneFixture d, Function<JOptionPaneFixture, JButtonFixture> botao) {
        // Fails at once if the button is disabled, instead of clicking nothing.
        JButton b = botao.apply(d).requireEnabled().target();
        GuiActionRunner.execute(() -> b.doClick());
        esperar("diálogo fechado", () -> !d.target().isShowing());
        if (principal != null) {
            esperar("foco na janela principal", () -> {
                // Done when the main window has the focus, or when a modal dialog is showing and
                // should keep it. Otherwise it asks for the focus again and the check repeats.
                if (principal.target().isFocused() || Arrays.stream(Window.getWindows())
                        .anyMatch(w -> w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing())) {
                    return true;
                }
                GuiActionRunner.execute(() -> {
                    principal.target().toFront();
                    principal.target().requestFocus();
                });
                return false;
            });
        }
    }

    /** Types the text, if any, into the field of the pane with this message, then presses OK. */
    protected void responder(String trecho, String texto) {
        JOptionPaneFixture d = dialogo(trecho);
        if (texto != null) {
            // The field gets the focus before typing, since nothing holds it after the last pane
            // closed.
            focar(d.textBox()).setText(texto);
        }
        responder(d, JOptionPaneFixture::okButton);
    }

    /** Waits for a message pane with this text and presses OK. */
    protected void confirmarMensagem(String trecho) {
        responder(trecho, null);
    }

    /** Clicks the field until it has the focus, which nothing keeps once a pane closes under Xvfb. */
    protected static JTextComponentFixture focar(JTextComponentFixture campo) {
        esperar("foco em " + campo.target().getClass().getSimpleName(),
                () -> campo.click().target().isFocusOwner());
        return campo;
    }

    /** The text field laid out right after the label with this text, with the focus. */
    protected JTextComponentFixture campo(Container onde, String rotulo) {
        JLabel label = robot.finder().find(onde, JLabelMatcher.withText(rotulo));
        Component campo = GuiActionRunner.execute(() -> {
            Component[] irmaos = label.getParent().getComponents();
            // Expects the field to be the next child of the label's parent, as in the
            // label-then-field grids of the forms.
            return irmaos[Arrays.asList(irmaos).indexOf(label) + 1];
        });
        return focar(new JTextComponentFixture(robot, (JTextComponent) campo));
    }

    /** Waits until the condition holds, for at most thirty seconds (a report's first fill is slow). */
    protected static void esperar(String descricao, Callable<Boolean> condicao) {
        Pause.pause(new Condition(descricao) {
            @Override
            public boolean test() {
                try {
                    // An exception while checking counts as not yet, so the wait keeps trying.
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
            // The window list is read on the event thread.
            achado[0] = GuiActionRunner.execute(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof JasperViewer && f.isShowing()) {
                        JRViewer v = procurarViewer(f);
                        if (v != null) {
                            // The viewer is closed as soon as its report is taken, so a later wait
                            // can't find the same one again.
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
            // Reads the private viewerContext field of JRViewer through reflection. A library
            // release that renames it makes this throw.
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
        // Frames nest elements, so recursion collects text at any depth. Images and lines add
        // nothing.
        for (JRPrintElement e : elementos) {
            if (e instanceof JRPrintText) {
                sb.append(((JRPrintText) e).getFullText()).append('\n');
            } else if (e instanceof JRPrintFrame) {
                juntarTexto(((JRPrintFrame) e).getElements(), sb);
            }
        }
    }
}
