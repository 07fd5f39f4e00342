/*
 * Starts the desktop client: installs the Substance look and feel, then asks DatabaseSetting
 * whether settings are stored and opens either the Frontend window or the SettingsDialog, which
 * opens Frontend itself once settings are saved.
 */
package com.velsaria.api;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jvnet.substance.skin.SubstanceOfficeBlue2007LookAndFeel;

public class Main {

    /**
     * Punto de entrada principal - Main entry point
     */
    public static void main(String[] args) {
        // Substance must be installed on the event dispatch thread, and so must the windows below.
        EventQueue.invokeLater(() -> {
        // The skin is set before any window is built so every component picks it up.
        try {
            // Configurar Look and Feel / Set Look and Feel
            UIManager.setLookAndFeel(new SubstanceOfficeBlue2007LookAndFeel());

            // Verificar configuraciones existentes en la base de datos / Check existing settings in database
            DatabaseSetting settingsHelper = new DatabaseSetting();
            
            if (settingsHelper.hasSettings()) {
                // Si hay configuraciones, abrir directamente la ventana principal / If settings exist, open main window directly
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh JFrame is passed as owner; creation and display run on the event
                        // dispatch thread.
                        Frontend frontend = new Frontend(new JFrame(), true);
                        frontend.setVisible(true);
                    }
                });
            } else {
                // Si no hay configuraciones, mostrar diálogo de configuración / If no settings, show configuration dialog
                JOptionPane.showMessageDialog(null,
                    "No settings found. Please configure the settings.",
                    "Settings Required",
                    JOptionPane.WARNING_MESSAGE);
                
                // Start-up continues in SettingsDialog: saving there opens Frontend, cancelling
                // just closes it.
                SettingsDialog settingsDialog = new SettingsDialog();
                settingsDialog.setVisible(true);
            }
            
        } catch (UnsupportedLookAndFeelException ex) {
            // Only a look-and-feel failure is caught; as it is thrown first, it is logged and no
            // window opens.
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
        });
    }
}
