package br.com.os.telas;

/** PLACEHOLDER: a ser escrito. */
public class TelaChamadoSuporte extends javax.swing.JInternalFrame {
    public TelaChamadoSuporte() {
        super("TelaChamadoSuporte", true, true, true, true);
    }
}
