package br.com.os.telas;

/** PLACEHOLDER: a ser escrito. */
public class TelaOs extends javax.swing.JInternalFrame {
    public TelaOs() {
        super("TelaOs", true, true, true, true);
    }
}
