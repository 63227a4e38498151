/*
 * Shows a fixed about window with a scaled logo, the product name, the version from
 * VersaoAplicativo.ATUAL and contact text, plus a button that closes it. The constructor builds
 * everything through initComponents and then passes the frame to IconeAplicativo.aplicar; main can
 * also open the window on its own.
 */
package br.com.os.telas;

import br.com.os.dal.IconeAplicativo;
import br.com.os.dal.VersaoAplicativo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class TelaSobre extends JFrame {

	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;

	public TelaSobre() {
		initComponents();
		IconeAplicativo.aplicar(this);
	}

	/**
	 * Loads the bundled logo and scales it to fit 230 by 180 px, keeping its proportions by using
	 * the smaller of the two ratios; a 460 by 200 image gives min(0.5, 0.9) = 0.5 and becomes 230
	 * by 100. Smaller images are enlarged the same way. When the resource is absent, an empty icon
	 * is returned so the window still opens.
	 */
	private ImageIcon logoRedimensionado() {
		URL recurso = getClass().getResource("/br/com/os/icones/rjd-sistemas-logo.png");
		if (recurso == null) {
			return new ImageIcon();
		}

		ImageIcon base = new ImageIcon(recurso);
		int maximoLargura = 230;
		int maximoAltura = 180;
		int largura = base.getIconWidth();
		int altura = base.getIconHeight();
		double proporcao = Math.min((double) maximoLargura / largura, (double) maximoAltura / altura);
		int novaLargura = (int) (largura * proporcao);
		int novaAltura = (int) (altura * proporcao);
		Image imagem = base.getImage().getScaledInstance(novaLargura, novaAltura, Image.SCALE_SMOOTH);
		return new ImageIcon(imagem);
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();

		// Closing disposes this frame instead of exiting the application.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setTitle("Sobre a Alfa Softwares");
		getContentPane().setLayout(new BorderLayout(12, 12));

		JPanel painelPrincipal = new JPanel(new BorderLayout(14, 10));
		painelPrincipal.setBorder(BorderFactory.createEmptyBorder(22, 26, 14, 26));

		jLabel3.setIcon(logoRedimensionado());
		jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel3.setVerticalAlignment(SwingConstants.TOP);
		painelPrincipal.add(jLabel3, BorderLayout.WEST);

		jLabel1.setText("Alfa Softwares");
		jLabel1.setFont(new Font("Tahoma", Font.BOLD, 24));
		jLabel1.setForeground(new Color(10, 55, 115));

		// The fixed-width div makes the HTML label wrap its text at 360 px instead of stretching
		// it on one line.
		jLabel2.setText("<html><div style='width:360px'>"
				+ "<b>PDV e Gestão de Ordens de Serviço</b><br>"
				+ "Versão " + VersaoAplicativo.ATUAL + "<br><br>"
				+ "Solução para cadastrar clientes, produtos, vendas e serviços com segurança, "
				+ "inclusive em operação local sem expor os dados do seu negócio.<br><br>"
				+ "<b>Uma marca da Beta Suprimentos</b><br>"
				+ "Suporte: suporte@beta-suprimentos.example<br>"
				+ "WhatsApp: (00) 00000-0000<br>"
				+ "beta-suprimentos.example"
				+ "</div></html>");
		jLabel2.setFont(new Font("Tahoma", Font.PLAIN, 13));

		JPanel painelTextos = new JPanel(new BorderLayout(0, 10));
		painelTextos.add(jLabel1, BorderLayout.NORTH);
		painelTextos.add(jLabel2, BorderLayout.CENTER);
		painelPrincipal.add(painelTextos, BorderLayout.CENTER);

		JButton btFechar = new JButton("Fechar");
		// Same effect as closing the window.
		btFechar.addActionListener(evt -> dispose());
		JPanel painelBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		painelBotoes.add(btFechar);

		getContentPane().add(painelPrincipal, BorderLayout.CENTER);
		getContentPane().add(painelBotoes, BorderLayout.SOUTH);

		setMinimumSize(new Dimension(660, 365));
		setSize(new Dimension(700, 385));
		// Null centers the window on the screen.
		setLocationRelativeTo(null);
	}

	/**
	 * Stand-alone entry point: tries the Nimbus look and feel, logs any failure and keeps the
	 * default one, then creates the window on the event dispatch thread.
	 */
	public static void main(String args[]) {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(TelaSobre.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(TelaSobre.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(TelaSobre.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(TelaSobre.class.getName()).log(Level.SEVERE, null, ex);
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new TelaSobre().setVisible(true);
			}
		});
	}
}
