/*
 * Loads the bundled PNG from the classpath and sets it as the window icon; when the resource is
 * absent the window keeps its current icon.
 */
package br.com.os.dal;

import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;

/** Aplica o ícone do aplicativo nas janelas Swing. */
public final class IconeAplicativo {
    private IconeAplicativo() { }

    public static void aplicar(final Window janela) {
        URL recurso = IconeAplicativo.class.getResource("/br/com/os/icones/rjd-app-icon.png");
        if (recurso != null) {
            janela.setIconImage(new ImageIcon(recurso).getImage());
        }
    }
}
