package br.com.os.telas;

/** PLACEHOLDER: a ser escrito. */
public class TelaCliente extends javax.swing.JInternalFrame {
    public TelaCliente() {
        super("TelaCliente", true, true, true, true);
    }
}
