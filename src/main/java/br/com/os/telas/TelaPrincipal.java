package br.com.os.telas;

import br.com.os.dal.DadosEmpresa;
import br.com.os.dal.ModuloConexao;
import br.com.os.dal.VersaoAplicativo;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.SimpleDateFormat;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

public class TelaPrincipal extends javax.swing.JFrame {
    /**
     * Opened in the constructor and used as the JDBC connection by the Clientes, Serviços, Vendas
     * and Estoque reports. The restore action closes it and then assigns a new one, whether the
     * copy succeeds or fails.
     */
    Connection conexao = null;

    // Instancia de clientes
    private TelaCliente telaClienteInstance;
    // Instancia de Os
    private TelaOs telaOsInstance;
    // Instancia de Produto
    private TelaProduto telaProdutoInstance;
    // Instancia do PDV
    private TelaPdv telaPdvInstance;
    // Instancia de consulta de vendas
    private TelaVendas telaVendasInstance;
    // Instancia de resumo financeiro
    private TelaResumoFinanceiro telaResumoFinanceiroInstance;
    // Instancia de gestão de operadores
    private TelaOperadores telaOperadoresInstance;
    // Instancia da seção de chamados de suporte
    private TelaChamadoSuporte telaChamadoSuporteInstance;
    // Instancia de gestão de licenças (perfil owner)
    private TelaGestaoLicencas telaGestaoLicencasInstance;

    /** Login do operador local da sessão atual */
    public static String operadorAtual = "";

    /** Identidade local da licença ativada para reabertura da tela de usuários */
    public static String loginLicencaAtual = "";
    /**
     * Passed to TelaLogin, together with loginLicencaAtual, when the user logs out. This class
     * reads it but never resets it.
     */
    public static boolean licencaAdminAtual = false;

    /**
     * Read only when a new TelaGestaoLicencas is constructed. Reassigning this field later does
     * not change the value an open frame already received.
     */
    public static String ownerTokenAtual = "";

    /** Token usado para abrir o portal de gerenciamento da assinatura */
    public static String suporteTokenAtual = "";

    // Painel lateral (informações / preview do PDV)
    private javax.swing.JPanel painelLateral;
    // Preview do PDV (cupom simulado com quebras automáticas)
    private javax.swing.JTextArea areaPreviewPdv;
    // Cabeçalho do cupom no preview do PDV
    private javax.swing.JLabel lblLogoPdv;
    /**
     * Company name in the receipt header. This label and the two below it are rewritten by
     * atualizarCabecalhoPdv each time the preview is shown.
     */
    private javax.swing.JLabel lblEmpresaPdv;
    private javax.swing.JLabel lblEnderecoPdv;
    private javax.swing.JLabel lblContatoPdv;
    /**
     * Created in montarPainelLateral and rewritten by atualizarRelogio every second with the full
     * date and time. Because of that, the preview header always shows the current time.
     */
    private javax.swing.JLabel lblDataHoraPdv;

    // Último resultado da verificação automática de atualização
    private volatile br.com.os.dal.AtualizadorAplicativo.Status statusAtualizacao;

    // Logo/status de atualização no painel lateral
    private javax.swing.JLabel lblRjdLateral;
    /**
     * Starts as a "checking" message. atualizarIndicadorAtualizacao replaces its text and colour
     * once a check result arrives.
     */
    private javax.swing.JLabel lblStatusAtualizacaoLateral;
    /**
     * Public static so the static atualizarStatusAssinatura can write to it. It holds a single
     * space instead of empty text, so the label keeps one line of height in the BoxLayout.
     */
    public static javax.swing.JLabel lblAssinaturaLateral;
    /**
     * Triggers the same handler as the "Verificar atualizações" menu item. It is disabled while a
     * manual check runs, so the check cannot start twice.
     */
    private javax.swing.JButton btnAtualizarLateral;

    /**
     * Order matters here: initComponents creates every label and menu item, and the later calls
     * (carregarLogo, carregarNomeEmpresa, atualizarRelogio) write into those components. The
     * connection is opened after the UI exists and before any report handler can run.
     */
    public TelaPrincipal() {
        initComponents();
        br.com.os.dal.IconeAplicativo.aplicar(this);
        // Overrides the setResizable(false) applied inside initComponents, so the window can be
        // resized and maximized. The minimum size matches the 933x562 size set there.
        setResizable(true);
        setMinimumSize(new java.awt.Dimension(933, 562));
        // Maximiza a janela ao iniciar (mantém o botão maximizar disponível)
        setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
        // Shared by the report handlers and replaced by the restore action. No other method in
        // this class opens a connection.
        conexao = ModuloConexao.conectorLocal();
        // Carrega a logo do arquivo físico
        carregarLogo();
        // Carrega o nome da empresa para exibir abaixo da logo
        carregarNomeEmpresa();
        // Inicia o relógio (data e hora em tempo real)
        atualizarRelogio();
        // Runs before the clock timer starts, but its result reaches the side panel only later,
        // through invokeLater, once the network check ends.
        consultarAtualizacaoEmSegundoPlano();
        // Timer que atualiza o relógio a cada 1 segundo
        new javax.swing.Timer(1000, new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Runs every 1000 ms and refreshes the date, time, operator line and the PDV
                // preview timestamp together.
                atualizarRelogio();
            }
        }).start();
    }

    /**
     * Builds the widgets, menus, accelerators and layout. The side panel is assembled after the
     * labels it arranges are created, and before the GroupLayout that places it next to the
     * desktop. The users, licences, reports, sales-report and summary entries all start disabled.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Código gerado pelo assistente.">
    private void initComponents() {

        desktop = new javax.swing.JDesktopPane();
        jLabel1 = new javax.swing.JLabel();
        lblUsuario = new javax.swing.JLabel();
        lblData = new javax.swing.JLabel();
        lblHora = new javax.swing.JLabel();
        lblEmpresa = new javax.swing.JLabel();
        Menu = new javax.swing.JMenuBar();
        menCad = new javax.swing.JMenu();
        menCadCli = new javax.swing.JMenuItem();
        menCadOs = new javax.swing.JMenuItem();
        menCadOperadores = new javax.swing.JMenuItem();
        menCadLicencas = new javax.swing.JMenuItem();
        menCadProd = new javax.swing.JMenuItem();
        menPdv = new javax.swing.JMenuItem();
        menVendas = new javax.swing.JMenuItem();
        menRel = new javax.swing.JMenu();
        menRelResumo = new javax.swing.JMenuItem();
        menRelCli = new javax.swing.JMenuItem();
        menRelSer = new javax.swing.JMenuItem();
        menRelVendas = new javax.swing.JMenuItem();
        menRelEstoque = new javax.swing.JMenuItem();
        menAju = new javax.swing.JMenu();
        menAjuSob = new javax.swing.JMenuItem();
        menAjuChamado = new javax.swing.JMenuItem();
        menAjuAssinatura = new javax.swing.JMenuItem();
        menAjuAtualizar = new javax.swing.JMenuItem();
        menOpc = new javax.swing.JMenu();
        menOpcLogo = new javax.swing.JMenuItem();
        menOpcNome = new javax.swing.JMenuItem();
        menOpcFormulario = new javax.swing.JMenuItem();
        menOpcRodapeCupom = new javax.swing.JMenuItem();
        menOpcBackup = new javax.swing.JMenuItem();
        menOpcRestaurar = new javax.swing.JMenuItem();
        menOpcSai = new javax.swing.JMenuItem();

        // Closing the main window ends the whole application, not just this frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Sistema para controle de - OS");
        // Overridden by the constructor right after this method returns.
        setResizable(false);
        // The handler it calls, formWindowActivated, has an empty body.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowActivated(java.awt.event.WindowEvent evt) {
                formWindowActivated(evt);
            }
        });

        // The desktop's preferred size is 640x480. The layout below lets it grow up to
        // Short.MAX_VALUE, so it takes the space the side panel does not use.
        desktop.setPreferredSize(new java.awt.Dimension(640, 480));

        javax.swing.GroupLayout desktopLayout = new javax.swing.GroupLayout(desktop);
        desktop.setLayout(desktopLayout);
        desktopLayout.setHorizontalGroup(
            desktopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 640, Short.MAX_VALUE)
        );
        desktopLayout.setVerticalGroup(
            desktopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 480, Short.MAX_VALUE)
        );

        // Loads the bundled image from the classpath. The constructor then replaces it with the
        // scaled company logo through carregarLogo.
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/br/com/os/icones/logo_gr.png"))); // NOI18N

        // The fonts set here for lblUsuario, lblData and lblHora are replaced in
        // montarPainelLateral (24 bold, 32 and 24). Only the values set there are seen on screen.
        lblUsuario.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18)); // NOI18N
        // Placeholder text. lblUsuario is public static, so code outside this class can replace
        // it.
        lblUsuario.setText("Usuário");

        lblData.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 24)); // NOI18N
        lblData.setText("Data");

        lblHora.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18)); // NOI18N

        lblEmpresa.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14)); // NOI18N

        // Painel lateral agrupa as informações e o preview do PDV (CardLayout)
        painelLateral = montarPainelLateral();

        menCad.setText("Cadastro");

        // Each accelerator uses ALT_MASK: Alt+C opens clients, Alt+O service orders, Alt+P
        // products, Alt+V the PDV, Alt+R and Alt+S reports, and Alt+F1 the about dialog.
        menCadCli.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.ALT_MASK));
        menCadCli.setText("Cliente");
        menCadCli.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menCadCliActionPerformed(evt);
            }
        });
        menCad.add(menCadCli);

        menCadOs.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.ALT_MASK));
        menCadOs.setText("OS");
        menCadOs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menCadOsActionPerformed(evt);
            }
        });
        menCad.add(menCadOs);

        menCadProd.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_P, java.awt.event.InputEvent.ALT_MASK));
        menCadProd.setText("Produtos");
        menCadProd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menCadProdActionPerformed(evt);
            }
        });
        menCad.add(menCadProd);

        menCadOperadores.setText("Usuários locais");
        // Gerenciar usuários começa desabilitado até a liberação no login
        menCadOperadores.setEnabled(false);
        // The handler opens the users frame. It has no check of its own, so the disabled state of
        // the menu item is the only gate.
        menCadOperadores.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menCadOperadoresActionPerformed(evt);
            }
        });
        menCad.add(menCadOperadores);

        menCadLicencas.setText("Gestão de licenças");
        // Só o perfil owner libera a gestão de licenças no login
        menCadLicencas.setEnabled(false);
        // Opens TelaGestaoLicencas with ownerTokenAtual. Like the item above, access depends only
        // on whether the item has been enabled.
        menCadLicencas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menCadLicencasActionPerformed(evt);
            }
        });
        menCad.add(menCadLicencas);

        // Items are added in order, so the bar reads Cadastro, PDV, Consultar Vendas, Relatório,
        // Ajuda, Opções.
        Menu.add(menCad);

        // A plain JMenuItem placed straight on the menu bar. It acts as a clickable entry with no
        // drop-down.
        menPdv.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.ALT_MASK));
        menPdv.setText("PDV");
        menPdv.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menPdvActionPerformed(evt);
            }
        });
        Menu.add(menPdv);

        // Folga no menu para que "Consultar Vendas" não cole em "PDV"
        Menu.add(Box.createHorizontalStrut(18));

        // Also placed straight on the bar, after an 18-pixel strut that keeps it apart from PDV.
        menVendas.setText("Consultar Vendas");
        menVendas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menVendasActionPerformed(evt);
            }
        });
        Menu.add(menVendas);

        // The whole Relatório menu is disabled. Resumo financeiro and Vendas are also disabled one
        // by one, so enabling only this menu still leaves those two items off.
        menRel.setText("Relatório");
        // Relatórios começam desabilitados até a liberação no login
        menRel.setEnabled(false);

        menRelResumo.setText("Resumo financeiro");
        menRelResumo.setEnabled(false);
        menRelResumo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menRelResumoActionPerformed(evt);
            }
        });
        menRel.add(menRelResumo);
        // Separates the financial summary frame from the Jasper reports below it.
        menRel.addSeparator();

        menRelCli.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_R, java.awt.event.InputEvent.ALT_MASK));
        menRelCli.setText("Clientes");
        menRelCli.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menRelCliActionPerformed(evt);
            }
        });
        menRel.add(menRelCli);

        menRelSer.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.ALT_MASK));
        menRelSer.setText("Serviços");
        menRelSer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menRelSerActionPerformed(evt);
            }
        });
        menRel.add(menRelSer);

        menRelVendas.setText("Vendas");
        // Disabled on its own, in addition to its parent menu. Logging out turns it off again.
        menRelVendas.setEnabled(false);
        menRelVendas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menRelVendasActionPerformed(evt);
            }
        });
        menRel.add(menRelVendas);

        // Estoque has no accelerator and no separate enable flag. It follows only the state of the
        // Relatório menu.
        menRelEstoque.setText("Estoque");
        menRelEstoque.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menRelEstoqueActionPerformed(evt);
            }
        });
        menRel.add(menRelEstoque);

        Menu.add(menRel);

        menAju.setText("Ajuda");

        menAjuSob.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, java.awt.event.InputEvent.ALT_MASK));
        menAjuSob.setText("Sobre");
        menAjuSob.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menAjuSobActionPerformed(evt);
            }
        });
        menAju.add(menAjuSob);

        menAjuChamado.setText("Abrir chamado de suporte");
        menAjuChamado.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menAjuChamadoActionPerformed(evt);
            }
        });
        menAju.add(menAjuChamado);

        menAjuAssinatura.setText("Minha assinatura");
        menAjuAssinatura.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menAjuAssinaturaActionPerformed(evt);
            }
        });
        menAju.add(menAjuAssinatura);

        // The initial text shows the running version. atualizarIndicadorAtualizacao rewrites it
        // when an update is found or the check reports no error.
        menAjuAtualizar.setText("Verificar atualizações (v" + VersaoAplicativo.ATUAL + ")");
        menAjuAtualizar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menAjuAtualizarActionPerformed(evt);
            }
        });
        menAju.add(menAjuAtualizar);

        Menu.add(menAju);

        menOpc.setText("Opções");

        menOpcLogo.setText("Alterar Logotipo");
        menOpcLogo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menOpcLogoActionPerformed(evt);
            }
        });
        menOpc.add(menOpcLogo);

        menOpcNome.setText("Dados da Empresa");
        menOpcNome.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menOpcNomeActionPerformed(evt);
            }
        });
        menOpc.add(menOpcNome);

        menOpcFormulario.setText("Personalizar Formulário da OS");
        menOpcFormulario.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menOpcFormularioActionPerformed(evt);
            }
        });
        menOpc.add(menOpcFormulario);

        menOpcRodapeCupom.setText("Personalizar Rodapé do Cupom");
        menOpcRodapeCupom.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menOpcRodapeCupomActionPerformed(evt);
            }
        });
        menOpc.add(menOpcRodapeCupom);

        menOpcBackup.setText("Fazer Backup do Banco de Dados");
        menOpcBackup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menOpcBackupActionPerformed(evt);
            }
        });
        menOpc.add(menOpcBackup);

        menOpcRestaurar.setText("Restaurar Backup");
        menOpcRestaurar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menOpcRestaurarActionPerformed(evt);
            }
        });
        menOpc.add(menOpcRestaurar);

        // Despite the Alt+F4 accelerator, this entry logs the user out and returns to user
        // selection. It does not exit the application.
        menOpcSai.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F4, java.awt.event.InputEvent.ALT_MASK));
        menOpcSai.setText("Sair / Trocar usuário");
        menOpcSai.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menOpcSaiActionPerformed(evt);
            }
        });
        menOpc.add(menOpcSai);

        Menu.add(menOpc);

        setJMenuBar(Menu);

        // Horizontally, the desktop stretches and the side panel stays at its preferred width,
        // with a gap after it. Vertically, both start at the top and the side panel keeps its
        // preferred height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(desktop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(painelLateral, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(25, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(desktop, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(painelLateral, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Starting size, which matches the minimum size the constructor sets. The constructor
        // maximizes the window right after this.
        setSize(new java.awt.Dimension(933, 562));
        setLocationRelativeTo(null);
    }// </editor-fold>

    /**
     * Builds the two cards of the side panel and returns the CardLayout container that becomes
     * painelLateral. lblOperador is created here rather than in initComponents, so
     * atualizarRelogio depends on this method having run first. The method ends by filling the
     * preview header with the current company data.
     */
    private javax.swing.JPanel montarPainelLateral() {
        // Layout principal: BoxLayout vertical permite "empurrar" o bloco do meio
        // para o centro da altura disponível.
        javax.swing.JPanel painelInfo = new javax.swing.JPanel();
        // Empty border that gives the info card inner padding (top, left, bottom, right).
        painelInfo.setBorder(javax.swing.BorderFactory.createEmptyBorder(22, 14, 18, 14));
        painelInfo.setLayout(new javax.swing.BoxLayout(painelInfo, javax.swing.BoxLayout.Y_AXIS));

        // Created here, not in initComponents, so it exists only after the side panel has been
        // built.
        lblOperador = new javax.swing.JLabel();

        // Tudo centralizado horizontalmente
        configurarCentralizado(lblUsuario);
        // Each label gets both a centred alignmentX for the Y-axis BoxLayout and centred text
        // inside its own bounds.
        configurarCentralizado(lblData);
        configurarCentralizado(lblHora);
        configurarCentralizado(lblOperador);
        configurarCentralizado(jLabel1);
        configurarCentralizado(lblEmpresa);

        // ---------- Bloco principal (no centro vertical do painel) ----------
        lblUsuario.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 24));
        lblData.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 32));
        lblHora.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 24));
        lblOperador.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 17));
        lblOperador.setForeground(new Color(120, 120, 120));
        lblEmpresa.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));

        // Vertical glue here and after lblEmpresa splits the spare height between the two ends,
        // which keeps the date/clock/logo block centred vertically.
        painelInfo.add(Box.createVerticalGlue());
        painelInfo.add(lblUsuario);
        painelInfo.add(Box.createVerticalStrut(26));
        painelInfo.add(lblData);
        painelInfo.add(Box.createVerticalStrut(3));
        painelInfo.add(lblHora);
        painelInfo.add(Box.createVerticalStrut(6));
        painelInfo.add(lblOperador);
        painelInfo.add(Box.createVerticalStrut(42));
        painelInfo.add(jLabel1);
        painelInfo.add(Box.createVerticalStrut(8));
        painelInfo.add(lblEmpresa);
        painelInfo.add(Box.createVerticalGlue());

        // Divisória discreta entre o bloco principal e a versão apensa no pé
        javax.swing.JSeparator separador = new javax.swing.JSeparator();
        // Without a maximum size, the BoxLayout could stretch the separator. Here it is capped at
        // 270 pixels wide and 1 pixel tall.
        separador.setMaximumSize(new java.awt.Dimension(270, 1));
        painelInfo.add(separador);
        painelInfo.add(Box.createVerticalStrut(12));

        // ---------- Versão apensa no rodapé do painel ----------
        lblRjdLateral = new javax.swing.JLabel(logoRjdLateral());
        // The footer block sits below the centring glue, so it stays near the bottom of the card
        // however tall the window is.
        configurarCentralizado(lblRjdLateral);
        // Placeholder until the background check calls atualizarIndicadorAtualizacao.
        lblStatusAtualizacaoLateral = new javax.swing.JLabel("Verificando versão do sistema...");
        lblStatusAtualizacaoLateral.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
        configurarCentralizado(lblStatusAtualizacaoLateral);

        lblAssinaturaLateral = new javax.swing.JLabel(" ");
        lblAssinaturaLateral.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
        configurarCentralizado(lblAssinaturaLateral);

        // Its text switches between "Verificar atualizações" and "Atualizar agora" depending on
        // the last result.
        btnAtualizarLateral = new javax.swing.JButton("Verificar atualizações");
        btnAtualizarLateral.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12));
        btnAtualizarLateral.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Reuses the menu handler with a null event. That handler never reads its event argument.
        btnAtualizarLateral.addActionListener(e -> menAjuAtualizarActionPerformed(null));

        painelInfo.add(lblRjdLateral);
        painelInfo.add(Box.createVerticalStrut(4));
        painelInfo.add(lblStatusAtualizacaoLateral);
        painelInfo.add(Box.createVerticalStrut(3));
        painelInfo.add(lblAssinaturaLateral);
        painelInfo.add(Box.createVerticalStrut(7));
        painelInfo.add(btnAtualizarLateral);
        painelInfo.add(Box.createVerticalStrut(4));

        // ---------- Preview do PDV (cupom simulado) ----------
        javax.swing.JPanel painelPreviewPdv = new javax.swing.JPanel(new java.awt.BorderLayout(0, 5));
        // Padding around the preview card. The BorderLayout puts the header at the top and the
        // scrolling text below it, with a 5-pixel gap.
        painelPreviewPdv.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 8, 10, 8));

        // Cabeçalho do cupom: logo, nome, endereço e contato da empresa + data/hora
        javax.swing.JPanel cabecalhoCupomPdv = new javax.swing.JPanel();
        // The header stacks the logo, name, address, contact line, timestamp and a separator
        // vertically.
        cabecalhoCupomPdv.setLayout(new javax.swing.BoxLayout(cabecalhoCupomPdv, javax.swing.BoxLayout.Y_AXIS));

        // Starts without an icon. atualizarCabecalhoPdv sets one only when a logo file exists and
        // loads with a positive size.
        lblLogoPdv = new javax.swing.JLabel();
        lblLogoPdv.setAlignmentX(Component.CENTER_ALIGNMENT);

        lblEmpresaPdv = new javax.swing.JLabel();
        lblEmpresaPdv.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 15));
        lblEmpresaPdv.setAlignmentX(Component.CENTER_ALIGNMENT);

        lblEnderecoPdv = new javax.swing.JLabel();
        lblEnderecoPdv.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12));
        lblEnderecoPdv.setAlignmentX(Component.CENTER_ALIGNMENT);

        lblContatoPdv = new javax.swing.JLabel();
        lblContatoPdv.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
        lblContatoPdv.setAlignmentX(Component.CENTER_ALIGNMENT);

        lblDataHoraPdv = new javax.swing.JLabel();
        lblDataHoraPdv.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
        lblDataHoraPdv.setAlignmentX(Component.CENTER_ALIGNMENT);

        cabecalhoCupomPdv.add(lblLogoPdv);
        cabecalhoCupomPdv.add(lblEmpresaPdv);
        cabecalhoCupomPdv.add(lblEnderecoPdv);
        cabecalhoCupomPdv.add(lblContatoPdv);
        cabecalhoCupomPdv.add(Box.createVerticalStrut(4));
        cabecalhoCupomPdv.add(lblDataHoraPdv);
        cabecalhoCupomPdv.add(Box.createVerticalStrut(4));
        cabecalhoCupomPdv.add(new javax.swing.JSeparator());

        // Read-only receipt text in a monospaced font, so fixed-width columns line up. Long lines
        // wrap at word boundaries instead of scrolling sideways.
        areaPreviewPdv = new javax.swing.JTextArea();
        areaPreviewPdv.setEditable(false);
        areaPreviewPdv.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 14));
        areaPreviewPdv.setLineWrap(true);
        areaPreviewPdv.setWrapStyleWord(true);
        javax.swing.JScrollPane scrollPreviewPdv = new javax.swing.JScrollPane(areaPreviewPdv);
        // The scroll pane's border is removed so the text sits flush under the header separator.
        scrollPreviewPdv.setBorder(javax.swing.BorderFactory.createEmptyBorder());

        painelPreviewPdv.add(cabecalhoCupomPdv, java.awt.BorderLayout.NORTH);
        painelPreviewPdv.add(scrollPreviewPdv, java.awt.BorderLayout.CENTER);

        // ---------- CardLayout para alternar entre as duas telas ----------
        javax.swing.JPanel lateral = new javax.swing.JPanel(new java.awt.CardLayout());
        // Fixes the preferred width the GroupLayout gives the side panel at 320 pixels, with a
        // preferred height of 600.
        lateral.setPreferredSize(new java.awt.Dimension(320, 600));
        // The names "info" and "pdv" are the keys used by esconderPreviewPdv and
        // mostrarPreviewPdv. CardLayout shows the first card added, so the info card is visible at
        // start.
        lateral.add(painelInfo, "info");
        lateral.add(painelPreviewPdv, "pdv");

        // Logo/endereço/contato podem ser atualizados pelo usuário via Opções
        atualizarCabecalhoPdv();

        // The returned panel must keep its CardLayout, because mostrarPreviewPdv and
        // esconderPreviewPdv cast its layout to CardLayout.
        return lateral;
    }

    /**
     * alignmentX centres the component within the Y-axis BoxLayout. For labels, the horizontal
     * alignment also centres the text when the label is wider than its text.
     */
    private void configurarCentralizado(javax.swing.JComponent c) {
        c.setAlignmentX(Component.CENTER_ALIGNMENT);
        if (c instanceof javax.swing.JLabel) {
            ((javax.swing.JLabel) c).setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        }
    }

    /** Carrega o logotipo usado apenas no painel lateral. */
    private javax.swing.ImageIcon logoRjdLateral() {
        // A missing resource gives an empty ImageIcon, so the panel still builds without the
        // image.
        java.net.URL url = getClass().getResource("/br/com/os/icones/rjd-sistemas-logo.png");
        if (url == null) {
            return new javax.swing.ImageIcon();
        }

        javax.swing.ImageIcon icon = new javax.swing.ImageIcon(url);
        int largura = icon.getIconWidth();
        int altura = icon.getIconHeight();
        // A non-positive size means the image did not load. It is returned unscaled instead of
        // dividing by zero or a negative number.
        if (largura <= 0 || altura <= 0) {
            return icon;
        }

        // O painel lateral tem pouca altura: a imagem é reduzida mantendo a proporção.
        double fator = Math.min(170.0 / largura, 104.0 / altura);
        int novaLargura = (int) (largura * fator);
        int novaAltura = (int) (altura * fator);
        java.awt.Image imagem = icon.getImage().getScaledInstance(
                novaLargura, novaAltura, java.awt.Image.SCALE_SMOOTH);
        return new javax.swing.ImageIcon(imagem);
    }

    /** Atualiza logo, nome, endereço e contato do cupom no preview do PDV */
    private void atualizarCabecalhoPdv() {
        // Reads the company properties again on every call, so changes saved from the Opções menu
        // show the next time the preview is displayed.
        java.util.Properties info = DadosEmpresa.carregar();
        lblEmpresaPdv.setText(info.getProperty("nome", ""));
        lblEnderecoPdv.setText(info.getProperty("endereco", ""));
        String telefone = info.getProperty("telefone", "");
        String documento = info.getProperty("documento", "");
        // Builds the contact line from the two optional values. With both present it is "Tel: " +
        // phone, two spaces, then the document. With only one present it is that part alone. With
        // neither it is empty.
        StringBuilder contato = new StringBuilder();
        if (!telefone.isEmpty()) {
            contato.append("Tel: ").append(telefone);
        }
        if (!documento.isEmpty()) {
            if (contato.length() > 0) {
                contato.append("  ");
            }
            contato.append(documento);
        }
        lblContatoPdv.setText(contato.toString());

        String caminhoLogo = br.com.os.dal.LogoEmpresa.caminhoAtual();
        // A null path or an image that fails to load leaves the logo label unchanged, so any icon
        // set earlier stays.
        if (caminhoLogo != null) {
            javax.swing.ImageIcon icone = new javax.swing.ImageIcon(caminhoLogo);
            int larguraIcone = icone.getIconWidth();
            int alturaIcone = icone.getIconHeight();
            if (larguraIcone > 0 && alturaIcone > 0) {
                // Fits the logo inside 100x70 keeping proportions. A 200x100 image gives min(0.5,
                // 0.7) = 0.5, so 100x50.
                double fator = Math.min(100.0 / larguraIcone, 70.0 / alturaIcone);
                java.awt.Image imagem = icone.getImage().getScaledInstance(
                        (int) (larguraIcone * fator), (int) (alturaIcone * fator),
                        java.awt.Image.SCALE_SMOOTH);
                lblLogoPdv.setIcon(new javax.swing.ImageIcon(imagem));
            }
        }
    }

    /** Atualiza o preview do cupom no painel lateral para refletir o PDV atual */
    public void mostrarPreviewPdv(String textoPreview) {
        // Public so the PDV frame, which receives this window in its constructor, can push receipt
        // text. The header is refreshed before the text is set and the card is switched.
        atualizarCabecalhoPdv();
        areaPreviewPdv.setText(textoPreview);
        // Moves the caret to the start so the scroll pane shows the top of the receipt instead of
        // following the end of the new text.
        areaPreviewPdv.setCaretPosition(0);
        // The cast holds only because painelLateral is the CardLayout panel built in
        // montarPainelLateral.
        java.awt.CardLayout cardLayout = (java.awt.CardLayout) painelLateral.getLayout();
        cardLayout.show(painelLateral, "pdv");
    }

    /** Volta o painel lateral para as informações originais */
    public void esconderPreviewPdv() {
        java.awt.CardLayout cardLayout = (java.awt.CardLayout) painelLateral.getLayout();
        // Only the card changes. The preview text stays in the text area until the next
        // mostrarPreviewPdv call.
        cardLayout.show(painelLateral, "info");
    }

    /**
     * Empty listener target, wired in initComponents for the window-activated event.
     */
    private void formWindowActivated(java.awt.event.WindowEvent evt) {
    }// fim do evento windowsActivated

    /**
     * Atualiza a data, a hora e o operador exibidos na tela principal.
     */
    private void atualizarRelogio() {
        // A single Date feeds every label, so the date, the time and the preview timestamp come
        // from the same instant.
        java.util.Date agora = new java.util.Date();
        lblData.setText(new SimpleDateFormat("dd/MM/yyyy").format(agora));
        lblHora.setText(new SimpleDateFormat("HH:mm:ss").format(agora));
        // Operador logado (usuário local)
        lblOperador.setText(operadorAtual == null || operadorAtual.isEmpty() ? "" : "Operador: " + operadorAtual);
        // Guards against a call before the preview header exists. In the constructor the side
        // panel is already built by the time the first call runs.
        if (lblDataHoraPdv != null) {
            lblDataHoraPdv.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(agora));
        }
    }

    /**
     * Single-instance pattern: a new frame is created only when none exists or the last one was
     * closed; otherwise the existing one is reused. exibirTela runs in both cases, so a second
     * click brings the open frame forward instead of opening a copy.
     */
    private void menCadCliActionPerformed(java.awt.event.ActionEvent evt) {
        if (telaClienteInstance == null || telaClienteInstance.isClosed()) {
            telaClienteInstance = new TelaCliente();
            desktop.add(telaClienteInstance);
            telaClienteInstance.setVisible(true);
            // Maximizing is deferred to a later event, after the frame has been added and shown.
            // If a veto stops it, the exception is swallowed and the frame stays at its normal
            // size.
            SwingUtilities.invokeLater(() -> {
                try {
                    telaClienteInstance.setMaximum(true);
                } catch (java.beans.PropertyVetoException ex) {
                }
            });
        }
        exibirTela(telaClienteInstance);
    }

    private void menAjuSobActionPerformed(java.awt.event.ActionEvent evt) {
        // A new TelaSobre is created on every click. Unlike the internal frames, no instance is
        // kept.
        new TelaSobre().setVisible(true);
    }

    private void menAjuChamadoActionPerformed(java.awt.event.ActionEvent evt) {
        // Same reuse rule as the other frames, but this one is not maximized after it opens.
        if (telaChamadoSuporteInstance == null || telaChamadoSuporteInstance.isClosed()) {
            telaChamadoSuporteInstance = new TelaChamadoSuporte();
            desktop.add(telaChamadoSuporteInstance);
            telaChamadoSuporteInstance.setVisible(true);
        }
        exibirTela(telaChamadoSuporteInstance);
    }

    private void menAjuAssinaturaActionPerformed(java.awt.event.ActionEvent evt) {
        // Before login the token field is still its initial empty string. A null URL is treated as
        // "portal unavailable", and the message points to the trial period as a likely cause.
        String urlAssinatura = ModuloConexao.abrirPortalAssinatura(suporteTokenAtual);
        if (urlAssinatura == null) {
            JOptionPane.showMessageDialog(null, "Não foi possível abrir o gerenciamento da assinatura agora.\n"
                    + "Se você ainda está no período de teste grátis, isso só fica disponível depois que a assinatura for ativada.");
            return;
        }

        try {
            // Opening the browser can throw when the platform has no desktop browsing support or
            // the URL is malformed. The fallback dialog shows the URL so the user can open it by
            // hand.
            java.awt.Desktop.getDesktop().browse(new java.net.URI(urlAssinatura));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Não foi possível abrir o navegador. Acesse manualmente:\n" + urlAssinatura);
        }
    }

    /**
     * Consulta a existência de uma versão mais nova sem travar a abertura da
     * tela principal. Falhas de rede são tratadas apenas na execução manual.
     */
    private void consultarAtualizacaoEmSegundoPlano() {
        // A daemon thread, so a slow network check cannot keep the JVM running after the window
        // closes. The result goes to the volatile field, which lets event-thread readers see it,
        // and the UI is updated only through invokeLater.
        Thread consulta = new Thread(() -> {
            br.com.os.dal.AtualizadorAplicativo.Status status =
                    br.com.os.dal.AtualizadorAplicativo.verificar();
            // Written before the UI update is queued, so a manual check run after the indicator
            // changes finds the cached status.
            statusAtualizacao = status;
            javax.swing.SwingUtilities.invokeLater(() -> atualizarIndicadorAtualizacao(status));
        }, "consulta-atualizacao-prjos");
        consulta.setDaemon(true);
        consulta.start();
    }

    /**
     * A cached status with no error is reused without a new network call. When the field is still
     * null (background check not finished) or holds an error, a fresh check runs on its own thread
     * and replaces the cached value.
     */
    private void menAjuAtualizarActionPerformed(java.awt.event.ActionEvent evt) {
        br.com.os.dal.AtualizadorAplicativo.Status status = statusAtualizacao;
        if (status != null && status.erro == null) {
            tratarStatusAtualizacao(status);
            return;
        }

        // Both triggers are disabled until the worker's invokeLater re-enables them. This keeps
        // two manual checks from running at once.
        menAjuAtualizar.setEnabled(false);
        if (btnAtualizarLateral != null) {
            btnAtualizarLateral.setEnabled(false);
        }
        // Unlike the startup check, this thread is not marked daemon.
        new Thread(() -> {
            br.com.os.dal.AtualizadorAplicativo.Status resultado =
                    br.com.os.dal.AtualizadorAplicativo.verificar();
            statusAtualizacao = resultado;
            javax.swing.SwingUtilities.invokeLater(() -> {
                menAjuAtualizar.setEnabled(true);
                if (btnAtualizarLateral != null) {
                    btnAtualizarLateral.setEnabled(true);
                }
                atualizarIndicadorAtualizacao(resultado);
                // Only a manual check shows its error text in a dialog. The background check just
                // leaves the indicator showing the plain version.
                if (resultado.erro != null) {
                    JOptionPane.showMessageDialog(this, resultado.erro);
                } else {
                    tratarStatusAtualizacao(resultado);
                }
            });
        }, "verificacao-manual-atualizacao-prjos").start();
    }

    /**
     * Handles a status without error. If no update is available, it reports the current version.
     * Otherwise it asks for confirmation, prepares the update and exits the JVM. Declining or a
     * preparation failure leaves the application running.
     */
    private void tratarStatusAtualizacao(
            br.com.os.dal.AtualizadorAplicativo.Status resultado) {
        if (!resultado.disponivel) {
            JOptionPane.showMessageDialog(this,
                    "Você já está na versão mais recente (" + VersaoAplicativo.ATUAL + ").");
            return;
        }

        // The release notes are added with a blank line after them, but only when they are
        // non-null and not blank after trimming. Otherwise the prompt goes straight from the
        // version line to the question.
        String texto = "Uma nova versão está disponível: " + resultado.versao + ".\n\n"
                + (resultado.novidades == null || resultado.novidades.trim().isEmpty() ? ""
                : resultado.novidades + "\n\n")
                + "O sistema será fechado para aplicar a atualização. Deseja continuar?";
        if (JOptionPane.showConfirmDialog(this, texto, "Atualização disponível",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        try {
            // System.exit is reached only if preparation returns without throwing. Any exception
            // shows an error dialog instead, and the window stays open.
            br.com.os.dal.AtualizadorAplicativo.prepararAtualizacao(resultado);
            JOptionPane.showMessageDialog(this,
                    "Atualização baixada e validada. O sistema será reiniciado agora.");
            // Exits with status 0. This method does not relaunch the application itself.
            System.exit(0);
        } catch (Exception erro) {
            JOptionPane.showMessageDialog(this,
                    "Não foi possível preparar a atualização: " + erro.getMessage(),
                    "Atualização", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Maps a status to one of three looks. Available shows a blue "new version" label and
     * "Atualizar agora" texts. No error shows a green "up to date" label and resets the menu text.
     * Null or error shows a grey version label, resets only the button and leaves the menu text
     * unchanged.
     */
    private void atualizarIndicadorAtualizacao(
            br.com.os.dal.AtualizadorAplicativo.Status status) {
        // Returns early if any target component has not been created yet, since the background
        // result could in principle arrive before the panel exists.
        if (menAjuAtualizar == null || btnAtualizarLateral == null || lblStatusAtualizacaoLateral == null) {
            return;
        }

        if (status != null && status.disponivel) {
            menAjuAtualizar.setText("Atualizar agora para a versão " + status.versao);
            menAjuAtualizar.setToolTipText("Nova versão disponível");
            btnAtualizarLateral.setText("Atualizar agora");
            lblStatusAtualizacaoLateral.setText("Nova versão disponível: " + status.versao);
            lblStatusAtualizacaoLateral.setForeground(new Color(0, 102, 153));
        } else if (status != null && status.erro == null) {
            menAjuAtualizar.setText("Verificar atualizações (v" + VersaoAplicativo.ATUAL + ")");
            btnAtualizarLateral.setText("Verificar atualizações");
            lblStatusAtualizacaoLateral.setText("Sistema atualizado • versão " + VersaoAplicativo.ATUAL);
            lblStatusAtualizacaoLateral.setForeground(new Color(25, 115, 70));
        } else {
            btnAtualizarLateral.setText("Verificar atualizações");
            lblStatusAtualizacaoLateral.setText("Versão " + VersaoAplicativo.ATUAL);
            lblStatusAtualizacaoLateral.setForeground(Color.DARK_GRAY);
        }
    }

    /**
     * Atualiza a situação da assinatura exibida abaixo da versão do sistema no
     * painel lateral. Datas inválidas não impedem o uso do aplicativo.
     */
    public static void atualizarStatusAssinatura(String tipo, String data) {
        // Static and public so code that knows the subscription state can call it without a
        // reference to the window. It does nothing while no main window has built the label.
        if (lblAssinaturaLateral == null) {
            return;
        }

        // A null, empty or unparseable date gives a single-space label. The tipo "assinatura"
        // selects the green "active until" text; any other tipo, including null, selects the grey
        // trial text.
        String dataBr = formatarDataBr(data);
        boolean assinaturaAtiva = "assinatura".equals(tipo);
        lblAssinaturaLateral.setText(dataBr == null
                ? " "
                : (assinaturaAtiva ? "Assinatura ativa até " : "Teste grátis até ") + dataBr);
        lblAssinaturaLateral.setForeground(assinaturaAtiva
                ? new Color(25, 115, 70)
                : new Color(120, 120, 120));
    }

    /**
     * Parses only the first ten characters as an ISO date (yyyy-MM-dd), so a timestamp with a time
     * part after them is accepted. Input shorter than ten characters throws inside the try and
     * returns null, as does an unparseable date.
     */
    private static String formatarDataBr(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            return java.time.LocalDate.parse(data.substring(0, 10))
                    .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Iconifies every frame in the desktop except the given one, skipping frames that are already
     * icons. A frame that vetoes the change is left as it is.
     */
    private void minimizarOutrasTelas(javax.swing.JInternalFrame frameAtual) {
        for (javax.swing.JInternalFrame frame : desktop.getAllFrames()) {
            if (frame != frameAtual && !frame.isIcon()) {
                try {
                    frame.setIcon(true);
                } catch (java.beans.PropertyVetoException e) {
                    // se o frame não puder minimizar, ignora e segue
                }
            }
        }
    }

    /**
     * Minimizes the other frames, then restores and selects the target. If the veto happens on the
     * restore, the selection step is skipped, but toFront still runs.
     */
    private void exibirTela(javax.swing.JInternalFrame telaFrame) {
        minimizarOutrasTelas(telaFrame);
        try {
            telaFrame.setIcon(false);
            telaFrame.setSelected(true);
        } catch (java.beans.PropertyVetoException e) {
        }
        telaFrame.toFront();
    }

    /**
     * Same pattern as the clients frame: reuse unless null or closed, maximize on a later event,
     * then bring it forward.
     */
    private void menCadOsActionPerformed(java.awt.event.ActionEvent evt) {
        if (telaOsInstance == null || telaOsInstance.isClosed()) {
            telaOsInstance = new TelaOs();
            desktop.add(telaOsInstance);
            telaOsInstance.setVisible(true);
            SwingUtilities.invokeLater(() -> {
                try {
                    telaOsInstance.setMaximum(true);
                } catch (java.beans.PropertyVetoException ex) {
                }
            });
        }
        exibirTela(telaOsInstance);
    }

    /**
     * Asks for confirmation, then fills Clientes.jasper with no parameters over the shared
     * connection. Passing false to viewReport means closing the viewer does not exit the
     * application. Any failure is shown as the exception's string form.
     */
    private void menRelCliActionPerformed(java.awt.event.ActionEvent evt) {
        int confirma = JOptionPane.showConfirmDialog(null, "confirma a impressão deste relatório?", "Atenção",
                JOptionPane.YES_NO_OPTION);
        if (confirma == JOptionPane.YES_OPTION) {
            try {
                JasperPrint print = JasperFillManager.fillReport(
                        br.com.os.dal.CaminhosProjeto.relatorio("Clientes.jasper"), null, conexao);
                JasperViewer.viewReport(print, false);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, e);
            }
        }
    }

    /**
     * Lets the user pick today or a custom range. Dates travel as yyyy-MM-dd strings. Both must
     * match the pattern and the start must not come after the end before the Servicos.jasper
     * report is filled with the parameters dataInicio and dataFim.
     */
    private void menRelSerActionPerformed(java.awt.event.ActionEvent evt) {
        String hoje = new java.text.SimpleDateFormat("yyyy-MM-dd")
                .format(new java.util.Date());

        javax.swing.JRadioButton rbHoje = new javax.swing.JRadioButton("Somente hoje (" + hoje + ")", true);
        javax.swing.JRadioButton rbPeriodo = new javax.swing.JRadioButton("Período personalizado:");
        javax.swing.ButtonGroup grupo = new javax.swing.ButtonGroup();
        grupo.add(rbHoje);
        grupo.add(rbPeriodo);
        javax.swing.JTextField txtInicio = new javax.swing.JTextField(hoje);
        javax.swing.JTextField txtFim = new javax.swing.JTextField(hoje);
        txtInicio.setEnabled(false);
        txtFim.setEnabled(false);

        // One listener on both radio buttons turns the date fields on only while the custom period
        // is selected.
        java.awt.event.ActionListener alterna = e -> {
            boolean personalizado = rbPeriodo.isSelected();
            txtInicio.setEnabled(personalizado);
            txtFim.setEnabled(personalizado);
        };
        rbHoje.addActionListener(alterna);
        rbPeriodo.addActionListener(alterna);

        // A 4x2 grid. The empty labels fill the second column of the two radio-button rows so the
        // date fields line up in the right column.
        javax.swing.JPanel painel = new javax.swing.JPanel(new java.awt.GridLayout(4, 2, 5, 5));
        painel.add(rbHoje);
        painel.add(new javax.swing.JLabel());
        painel.add(rbPeriodo);
        painel.add(new javax.swing.JLabel());
        painel.add(new javax.swing.JLabel("Data inicial (AAAA-MM-DD):"));
        painel.add(txtInicio);
        painel.add(new javax.swing.JLabel("Data final (AAAA-MM-DD):"));
        painel.add(txtFim);

        if (javax.swing.JOptionPane.showConfirmDialog(null, painel, "Período do relatório de serviços",
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE)
                != javax.swing.JOptionPane.OK_OPTION) {
            return;
        }

        // With "today" selected, the text fields are ignored and both bounds are today's date.
        String dataInicio = rbHoje.isSelected() ? hoje : txtInicio.getText().trim();
        String dataFim = rbHoje.isSelected() ? hoje : txtFim.getText().trim();
        // The pattern checks only the shape: four, two and two digits separated by dashes. Because
        // the format is zero-padded and fixed-width, comparing the strings orders them the same
        // way as the dates.
        if (!dataInicio.matches("\\d{4}-\\d{2}-\\d{2}")
                || !dataFim.matches("\\d{4}-\\d{2}-\\d{2}")
                || dataInicio.compareTo(dataFim) > 0) {
            javax.swing.JOptionPane.showMessageDialog(null,
                    "Informe datas válidas no formato AAAA-MM-DD, com início anterior ou igual ao fim.");
            return;
        }

        try {
            java.util.HashMap<String, Object> parametros = new java.util.HashMap<>();
            parametros.put("dataInicio", dataInicio);
            parametros.put("dataFim", dataFim);
            JasperPrint print = JasperFillManager.fillReport(
                    br.com.os.dal.CaminhosProjeto.relatorio("Servicos.jasper"), parametros, conexao);
            JasperViewer.viewReport(print, false);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
        }
    }

    /**
     * Both bounds are optional. A blank field becomes a null parameter, and the dialog title says
     * that blanks mean all sales. Unlike the services report, the start and end are not compared
     * with each other here.
     */
    private void menRelVendasActionPerformed(java.awt.event.ActionEvent evt) {
        // Dialog com período opcional por data
        javax.swing.JTextField txtInicio = new javax.swing.JTextField();
        javax.swing.JTextField txtFim = new javax.swing.JTextField();
        javax.swing.JPanel painelData = new javax.swing.JPanel(new java.awt.GridLayout(2, 2, 5, 5));
        painelData.add(new javax.swing.JLabel("Data início (AAAA-MM-DD, opcional):"));
        painelData.add(txtInicio);
        painelData.add(new javax.swing.JLabel("Data fim (AAAA-MM-DD, opcional):"));
        painelData.add(txtFim);

        int escolha = javax.swing.JOptionPane.showConfirmDialog(null, painelData,
                "Período do relatório (deixe em branco para todas as vendas)",
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE);
        // Cancel or closing the dialog returns without filling the report.
        if (escolha != javax.swing.JOptionPane.OK_OPTION) return;

        String inicio = txtInicio.getText().trim();
        String fim = txtFim.getText().trim();

        // A non-empty value must have the yyyy-MM-dd shape. Each bound is checked separately and
        // stops at the first invalid one.
        if (!inicio.isEmpty() && !inicio.matches("\\d{4}-\\d{2}-\\d{2}")) {
            javax.swing.JOptionPane.showMessageDialog(null, "Data início inválida. Use o formato AAAA-MM-DD (ex: 2026-09-01)");
            return;
        }
        if (!fim.isEmpty() && !fim.matches("\\d{4}-\\d{2}-\\d{2}")) {
            javax.swing.JOptionPane.showMessageDialog(null, "Data fim inválida. Use o formato AAAA-MM-DD (ex: 2026-09-01)");
            return;
        }

        try {
            java.util.HashMap<String, Object> parametros = new java.util.HashMap<>();
            // Trimmed empty text is sent as null, not as an empty string.
            parametros.put("dataInicio", inicio.isEmpty() ? null : inicio);
            parametros.put("dataFim", fim.isEmpty() ? null : fim);
            JasperPrint print = JasperFillManager.fillReport(
                    br.com.os.dal.CaminhosProjeto.relatorio("Vendas.jasper"), parametros, conexao);
            JasperViewer.viewReport(print, false);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e);
        }
    }

    /**
     * Same flow as the clients report: confirm, fill Estoque.jasper with no parameters, and show
     * the exception text on failure.
     */
    private void menRelEstoqueActionPerformed(java.awt.event.ActionEvent evt) {
            int confirma = JOptionPane.showConfirmDialog(null,
                    "confirma a emissão deste relatório?", "Atenção",
                    JOptionPane.YES_NO_OPTION);
            if (confirma == JOptionPane.YES_OPTION) {
                try {
                    JasperPrint print = JasperFillManager.fillReport(
                            br.com.os.dal.CaminhosProjeto.relatorio("Estoque.jasper"), null, conexao);
                    JasperViewer.viewReport(print, false);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null, e);
                }
            }
    }

    /**
     * Copies the chosen image to a fixed base path that keeps the image's own extension. Before
     * copying, it deletes a logo file for each known extension, so only the new one remains. Then
     * the window's logo is reloaded.
     */
    private void menOpcLogoActionPerformed(java.awt.event.ActionEvent evt) {
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Selecione o logotipo da empresa");
        fc.setFileFilter(
            new javax.swing.filechooser.FileNameExtensionFilter("Imagens (png, jpg, jpeg, gif)",
                "png", "jpg", "jpeg", "gif"));
        if (fc.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
            try {
                File arquivo = fc.getSelectedFile();
                // The extension includes the dot, taken from the last '.' in the name. A file name
                // with no dot makes substring(-1) throw, which is caught and shown as an update
                // error.
                String extensao = arquivo.getName().
                    substring(arquivo.getName().lastIndexOf('.'));
                // Remove possíveis logos anteriores (nome fixo)
                for (String ext : br.com.os.dal.LogoEmpresa.EXTENSOES) {
                    // The result of delete is ignored, so extensions with no existing file are
                    // skipped without error.
                    File anterior = new File(br.com.os.dal.LogoEmpresa.CAMINHO_BASE + ext);
                    anterior.delete();
                }
                File destino = new File(
                    br.com.os.dal.LogoEmpresa.CAMINHO_BASE + extensao);
                Files.copy(arquivo.toPath(), destino.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
                // Only the main window logo is reloaded here. The PDV preview picks up the new
                // file the next time mostrarPreviewPdv rereads the header.
                carregarLogo();
                JOptionPane.showMessageDialog(null, "Logotipo atualizado com sucesso");
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Erro ao atualizar o logotipo: " + e.getMessage());
            }
        }
    }

    /**
     * Loads the current logo file and scales it to fit 100x140 while keeping its proportions. A
     * 200x200 image gives min(0.5, 0.7) = 0.5, so 100x100. A 100x280 image gives min(1.0, 0.5) =
     * 0.5, so 50x140.
     */
    private void carregarLogo() {
        String caminho = br.com.os.dal.LogoEmpresa.caminhoAtual();
        javax.swing.ImageIcon icone = new javax.swing.ImageIcon(caminho);
        // Dimensões máximas para manter a proporção da imagem
        int larguraMaxima = 100;
        int alturaMaxima = 140;
        int larguraOriginal = icone.getIconWidth();
        int alturaOriginal = icone.getIconHeight();
        double escala = Math.min((double) larguraMaxima / larguraOriginal,
                (double) alturaMaxima / alturaOriginal);
        int larguraFinal = (int) (larguraOriginal * escala);
        int alturaFinal = (int) (alturaOriginal * escala);
        java.awt.Image imagemEscalada = icone.getImage().getScaledInstance(
                larguraFinal, alturaFinal, java.awt.Image.SCALE_SMOOTH);
        jLabel1.setIcon(new javax.swing.ImageIcon(imagemEscalada));
    }

    private void menOpcNomeActionPerformed(java.awt.event.ActionEvent evt) {
        // Prefills the dialog with the saved values, using empty strings for missing keys. The
        // CNPJ/CPF field is stored under the key "documento".
        java.util.Properties info = DadosEmpresa.carregar();
        javax.swing.JTextField txtNome = new javax.swing.JTextField(info.getProperty("nome", ""));
        javax.swing.JTextField txtEndereco = new javax.swing.JTextField(info.getProperty("endereco", ""));
        javax.swing.JTextField txtTelefone = new javax.swing.JTextField(info.getProperty("telefone", ""));
        javax.swing.JTextField txtCnpj = new javax.swing.JTextField(info.getProperty("documento", ""));

        javax.swing.JPanel painel = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 5, 5));
        painel.add(new javax.swing.JLabel("Nome da Empresa:"));
        painel.add(txtNome);
        painel.add(new javax.swing.JLabel("Endereço:"));
        painel.add(txtEndereco);
        painel.add(new javax.swing.JLabel("Telefone:"));
        painel.add(txtTelefone);
        painel.add(new javax.swing.JLabel("CNPJ/CPF:"));
        painel.add(txtCnpj);

        int escolha = javax.swing.JOptionPane.showConfirmDialog(this, painel,
                "Dados da Empresa", javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE);
        // All four values are trimmed and saved together only when OK is chosen. Cancel leaves the
        // stored properties untouched.
        if (escolha == javax.swing.JOptionPane.OK_OPTION) {
            info.setProperty("nome", txtNome.getText().trim());
            info.setProperty("endereco", txtEndereco.getText().trim());
            info.setProperty("telefone", txtTelefone.getText().trim());
            info.setProperty("documento", txtCnpj.getText().trim());
            DadosEmpresa.salvar(info);
            // Only the main window label is updated right away. The preview header reads the new
            // values the next time it is shown.
            lblEmpresa.setText(txtNome.getText().trim());
        }
    }

    /**
     * Shows the saved company name under the logo, or empty text when none is stored.
     */
    private void carregarNomeEmpresa() {
        java.util.Properties info = DadosEmpresa.carregar();
        lblEmpresa.setText(info.getProperty("nome", ""));
    }

    private void menOpcFormularioActionPerformed(java.awt.event.ActionEvent evt) {
        // Stores the model as a 1-based number and the observations text in the form configuration
        // properties.
        java.util.Properties config = br.com.os.dal.ConfigFormulario.carregar();

        String[] modelos = {
            "Modelo 1 - Clássico",
            "Modelo 2 - Moderno",
            "Modelo 3 - Via Dupla (Empresa/Cliente)"
        };
        javax.swing.JComboBox<String> combo = new javax.swing.JComboBox<>(modelos);
        // The default of 1 is kept when the stored value is not a number, which selects index 0.
        int indice = 1;
        try {
            indice = Integer.parseInt(config.getProperty("modelo", "1"));
        } catch (NumberFormatException ignorado) {
            // Mantém o modelo padrão quando o valor salvo não é um número válido
        }
        // Converts to a 0-based index and clamps it to 0..2. A stored "5" gives 4, clamped to 2
        // (the third model). A stored "0" gives -1, clamped to 0.
        combo.setSelectedIndex(Math.max(0, Math.min(2, indice - 1)));

        javax.swing.JTextArea txtObs = new javax.swing.JTextArea(
            config.getProperty("observacoes", ""), 4, 30);
        txtObs.setLineWrap(true);
        txtObs.setWrapStyleWord(true);

        javax.swing.JPanel painel = new javax.swing.JPanel();
        painel.setLayout(new javax.swing.BoxLayout(painel, javax.swing.BoxLayout.Y_AXIS));
        painel.add(new javax.swing.JLabel("Modelo visual da OS impressa:"));
        painel.add(combo);
        painel.add(Box.createVerticalStrut(10));
        painel.add(new javax.swing.JLabel("Observações (aparece no rodapé da OS impressa):"));
        painel.add(new javax.swing.JScrollPane(txtObs));

        int escolha = javax.swing.JOptionPane.showConfirmDialog(this, painel,
                "Personalizar Formulário da OS", javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE);
        if (escolha == javax.swing.JOptionPane.OK_OPTION) {
            // Saved back as a 1-based number, so combo index 2 is stored as "3".
            config.setProperty("modelo", String.valueOf(combo.getSelectedIndex() + 1));
            config.setProperty("observacoes", txtObs.getText().trim());
            br.com.os.dal.ConfigFormulario.salvar(config);
            JOptionPane.showMessageDialog(null, "Configuração salva com sucesso");
        }
    }

    /**
     * Edits a single "rodape" property. Trimmed text is saved only when OK is chosen.
     */
    private void menOpcRodapeCupomActionPerformed(java.awt.event.ActionEvent evt) {
        java.util.Properties config = br.com.os.dal.ConfigCupom.carregar();

        javax.swing.JTextArea txtRodape = new javax.swing.JTextArea(
            config.getProperty("rodape", ""), 4, 30);
        txtRodape.setLineWrap(true);
        txtRodape.setWrapStyleWord(true);

        javax.swing.JPanel painel = new javax.swing.JPanel();
        painel.setLayout(new javax.swing.BoxLayout(painel, javax.swing.BoxLayout.Y_AXIS));
        painel.add(new javax.swing.JLabel("Mensagem de agradecimento (aparece no rodapé do cupom impresso):"));
        painel.add(new javax.swing.JScrollPane(txtRodape));

        int escolha = javax.swing.JOptionPane.showConfirmDialog(this, painel,
                "Personalizar Rodapé do Cupom", javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE);
        if (escolha == javax.swing.JOptionPane.OK_OPTION) {
            config.setProperty("rodape", txtRodape.getText().trim());
            br.com.os.dal.ConfigCupom.salvar(config);
            JOptionPane.showMessageDialog(null, "Configuração salva com sucesso");
        }
    }

    /**
     * Copies the local database file to the chosen location while the shared connection stays
     * open. REPLACE_EXISTING means an existing file at that path is overwritten without a further
     * prompt.
     */
    private void menOpcBackupActionPerformed(java.awt.event.ActionEvent evt) {
        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Salvar backup do banco de dados");
        // The suggested name is backup_prjos_ plus the current date and time in yyyy-MM-dd_HHmmss
        // form, ending in .db.
        String sugestao = "backup_prjos_"
                + new java.text.SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new java.util.Date()) + ".db";
        fc.setSelectedFile(new File(sugestao));

        if (fc.showSaveDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
            try {
                File destino = fc.getSelectedFile();
                Files.copy(Paths.get(ModuloConexao.CAMINHO_BANCO_LOCAL),
                        destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
                JOptionPane.showMessageDialog(null,
                        "Backup salvo com sucesso em:\n" + destino.getAbsolutePath());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "Erro ao salvar backup: " + e.getMessage());
            }
        }
    }

    /**
     * Asks for confirmation, lets the user choose a .db file, closes the shared connection, copies
     * the file over the local database path and reopens the connection. The user is then asked to
     * restart the application.
     */
    private void menOpcRestaurarActionPerformed(java.awt.event.ActionEvent evt) {
        int confirma = JOptionPane.showConfirmDialog(null,
                "Restaurar um backup vai substituir TODOS os dados atuais (clientes e OS).\nDeseja continuar?",
                "Atenção", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirma != JOptionPane.YES_OPTION) {
            return;
        }

        javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setDialogTitle("Selecione o arquivo de backup (.db)");
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Banco de dados (.db)", "db"));

        if (fc.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
            try {
                // Fecha a conexão para liberar o arquivo antes de substituí-lo
                if (conexao != null) {
                    // The connection is closed before the copy so the database file is released
                    // while it is being replaced.
                    conexao.close();
                }
                Files.copy(fc.getSelectedFile().toPath(),
                        Paths.get(ModuloConexao.CAMINHO_BANCO_LOCAL),
                        StandardCopyOption.REPLACE_EXISTING);
                // The new connection points at the restored file. Other open frames are not
                // touched by this method.
                conexao = ModuloConexao.conectorLocal();
                JOptionPane.showMessageDialog(null,
                        "Backup restaurado com sucesso. Feche e abra o sistema novamente.");
            } catch (Exception e) {
                // Reconnects on failure too, so the reports still have a connection. If the close
                // step succeeded but the copy failed, this reopens the old file.
                conexao = ModuloConexao.conectorLocal();
                JOptionPane.showMessageDialog(null,
                        "Erro ao restaurar backup: " + e.getMessage()
                        + "\nFeche as telas de Clientes/Os abertas e tente novamente.");
            }
        }
    }

    /**
     * After confirmation, clears the operator and disables the sales report, the financial summary
     * and the local-users item. It then opens user selection with the stored licence flag and
     * login. The other menus, the open frames and this window keep their current state.
     */
    private void menOpcSaiActionPerformed(java.awt.event.ActionEvent evt) {
        int escolha = JOptionPane.showConfirmDialog(this,
                "Deseja sair deste usuário e voltar à seleção de usuários locais?",
                "Trocar usuário", JOptionPane.YES_NO_OPTION);
        if (escolha != JOptionPane.YES_OPTION) {
            return;
        }

        // Revoga as permissões da sessão atual antes de voltar à seleção de usuários locais
        operadorAtual = "";
        // Only these three items are disabled. menRel and menCadLicencas keep whatever state they
        // had.
        menRelVendas.setEnabled(false);
        menRelResumo.setEnabled(false);
        menCadOperadores.setEnabled(false);

        // The licence values are passed as they are. This method does not clear them.
        TelaLogin.abrirSelecaoUsuarioLocal(licencaAdminAtual, loginLicencaAtual);
    }

    private void menCadProdActionPerformed(java.awt.event.ActionEvent evt) {
        // Same reuse rule as the other frames. This one is shown at its own size rather than
        // maximized.
        if (telaProdutoInstance == null || telaProdutoInstance.isClosed()) {
            telaProdutoInstance = new TelaProduto();
            desktop.add(telaProdutoInstance);
            telaProdutoInstance.setVisible(true);
        }
        exibirTela(telaProdutoInstance);
    }

    private void menCadOperadoresActionPerformed(java.awt.event.ActionEvent evt) {
        // Same reuse rule. The frame can only be reached while its menu item is enabled.
        if (telaOperadoresInstance == null || telaOperadoresInstance.isClosed()) {
            telaOperadoresInstance = new TelaOperadores();
            desktop.add(telaOperadoresInstance);
            telaOperadoresInstance.setVisible(true);
        }
        exibirTela(telaOperadoresInstance);
    }

    private void menCadLicencasActionPerformed(java.awt.event.ActionEvent evt) {
        if (telaGestaoLicencasInstance == null || telaGestaoLicencasInstance.isClosed()) {
            // The token is read at construction time, so a frame that is reused keeps the value it
            // was built with.
            telaGestaoLicencasInstance = new TelaGestaoLicencas(ownerTokenAtual);
            desktop.add(telaGestaoLicencasInstance);
            telaGestaoLicencasInstance.setVisible(true);
        }
        exibirTela(telaGestaoLicencasInstance);
    }

    private void menPdvActionPerformed(java.awt.event.ActionEvent evt) {
        if (telaPdvInstance == null || telaPdvInstance.isClosed()) {
            // The PDV receives this window so it can call mostrarPreviewPdv and esconderPreviewPdv
            // on the side panel.
            telaPdvInstance = new TelaPdv(this);
            desktop.add(telaPdvInstance);
            telaPdvInstance.setVisible(true);
            // Maximiza o PDV ocupando toda a área central (entre a barra de menus e os painéis laterais)
            SwingUtilities.invokeLater(() -> {
                try {
                    telaPdvInstance.setMaximum(true);
                } catch (java.beans.PropertyVetoException ex) {
                }
            });
        }
        exibirTela(telaPdvInstance);
    }

    private void menVendasActionPerformed(java.awt.event.ActionEvent evt) {
        // Reuse rule without maximizing, like the products frame.
        if (telaVendasInstance == null || telaVendasInstance.isClosed()) {
            telaVendasInstance = new TelaVendas();
            desktop.add(telaVendasInstance);
            telaVendasInstance.setVisible(true);
        }
        exibirTela(telaVendasInstance);
    }

    private void menRelResumoActionPerformed(java.awt.event.ActionEvent evt) {
        // Reuse rule, with the frame maximized on a later event like the clients, OS and PDV
        // frames.
        if (telaResumoFinanceiroInstance == null || telaResumoFinanceiroInstance.isClosed()) {
            telaResumoFinanceiroInstance = new TelaResumoFinanceiro();
            desktop.add(telaResumoFinanceiroInstance);
            telaResumoFinanceiroInstance.setVisible(true);
            SwingUtilities.invokeLater(() -> {
                try {
                    telaResumoFinanceiroInstance.setMaximum(true);
                } catch (java.beans.PropertyVetoException e) {
                }
            });
        }
        exibirTela(telaResumoFinanceiroInstance);
    }

    /**
     * Entry point. It applies the Nimbus look and feel if it is installed, otherwise keeps the
     * default, logs any setup failure, and builds the window on the event thread.
     */
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                // The loop stops at the first match. If no installed look and feel is named
                // Nimbus, nothing changes.
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(TelaPrincipal.class.getName()).log(java.util.logging.Level.SEVERE, null,
                    ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(TelaPrincipal.class.getName()).log(java.util.logging.Level.SEVERE, null,
                    ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(TelaPrincipal.class.getName()).log(java.util.logging.Level.SEVERE, null,
                    ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(TelaPrincipal.class.getName()).log(java.util.logging.Level.SEVERE, null,
                    ex);
        }

        // Create and display the form
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Because this runs on the event thread, all the Swing work in the constructor,
                // including the first clock tick, happens on that thread.
                new TelaPrincipal().setVisible(true);
            }
        });

    }

    // Variables declaration - do not modify
    private javax.swing.JMenuBar Menu;
    /**
     * Holds every internal frame. minimizarOutrasTelas walks all of its frames.
     */
    private javax.swing.JDesktopPane desktop;
    /**
     * Shows the company logo in the info card. carregarLogo replaces its icon.
     */
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel lblData;
    private javax.swing.JLabel lblHora;
    private javax.swing.JLabel lblEmpresa;
    private javax.swing.JLabel lblOperador;
    /**
     * Public static, so code outside this class can write the user name. Its font and position are
     * set in montarPainelLateral.
     */
    public static javax.swing.JLabel lblUsuario;
    private javax.swing.JMenu menAju;
    private javax.swing.JMenuItem menAjuAssinatura;
    private javax.swing.JMenuItem menAjuAtualizar;
    private javax.swing.JMenuItem menAjuChamado;
    private javax.swing.JMenuItem menAjuSob;
    private javax.swing.JMenu menCad;
    private javax.swing.JMenuItem menCadCli;
    private javax.swing.JMenuItem menCadOs;
    /**
     * Public static, so it can be enabled from outside this class. Here it starts disabled and
     * logging out disables it again.
     */
    public static javax.swing.JMenuItem menCadOperadores;
    /**
     * Public static and disabled at start. Nothing in this class enables it or disables it again.
     */
    public static javax.swing.JMenuItem menCadLicencas;
    private javax.swing.JMenuItem menCadProd;
    private javax.swing.JMenuItem menPdv;
    private javax.swing.JMenuItem menVendas;
    private javax.swing.JMenu menOpc;
    private javax.swing.JMenuItem menOpcLogo;
    private javax.swing.JMenuItem menOpcNome;
    private javax.swing.JMenuItem menOpcFormulario;
    private javax.swing.JMenuItem menOpcRodapeCupom;
    private javax.swing.JMenuItem menOpcBackup;
    private javax.swing.JMenuItem menOpcRestaurar;
    private javax.swing.JMenuItem menOpcSai;
    /**
     * Public static parent menu of the reports. Enabling it still leaves the individually disabled
     * Vendas and Resumo items off.
     */
    public static javax.swing.JMenu menRel;
    private javax.swing.JMenuItem menRelCli;
    /**
     * Public static and disabled both at start and on logout.
     */
    public static javax.swing.JMenuItem menRelResumo;
    private javax.swing.JMenuItem menRelSer;
    /**
     * Public static and disabled both at start and on logout.
     */
    public static javax.swing.JMenuItem menRelVendas;
    private javax.swing.JMenuItem menRelEstoque;
    // End of variables declaration
}
