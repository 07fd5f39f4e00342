/*
 * A frame that collects what the application needs to start: the path of a .db file, picked with a
 * file chooser, and a pasted token. On opening it pre-fills both from the first stored Setting;
 * Aceptar validates them, updates that Setting or inserts a new one through DatabaseSetting, then
 * closes itself and opens the main Frontend window. The play value is never entered here: its
 * field only shows fixed text and the saved value is always "0".
 */
package com.velsaria.api;

import com.velsaria.models.Setting;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SettingsDialog extends JFrame {

    /**
     * One helper serves both the pre-fill and the save, so reads and writes go through the same
     * DatabaseSetting.
     */
    private final DatabaseSetting databaseSettingsHelper;

    /**
     * Crea un nuevo dialogo de configuracion / Creates new configuration dialog
     */
    public SettingsDialog() {
        databaseSettingsHelper = new DatabaseSetting();
        initComponents();
        // Must follow initComponents, since loadExistingSettings writes into the text fields it
        // creates.
        loadExistingSettings();
    }

    // Cargar configuraciones existentes si las hay / Load existing settings if any
    private void loadExistingSettings() {
        // Only the first stored Setting is read; with none, the path and token fields stay empty.
        Setting existingSetting = databaseSettingsHelper.getFirstSetting();
        if (existingSetting != null) {
            txtDbName.setText(existingSetting.getDb_location());
            txtToken.setText(existingSetting.getToken());
            // The stored play value is not shown; the field gets the same fixed text set when the
            // form is built.
            txtValue.setText("Fetched from API");
        }
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        lblToken = new JLabel();
        cmdCancelar = new JButton();
        cmdAceptar = new JButton();
        lblLogo = new JLabel();
        cmdOpenDb = new JButton();
        txtDbName = new JTextField();
        txtToken = new JTextField();
        lblValue = new JLabel();
        txtValue = new JTextField();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridLayout(1, 0));

        jPanel1.setBorder(BorderFactory.createTitledBorder("Control de Acceso"));
        GridBagLayout jPanel1Layout = new GridBagLayout();
        // Odd-indexed columns and rows of size 4 act as gaps, so components sit on even cells:
        // columns 0, 2, 4 and rows 0 to 8 in steps of 2.
        jPanel1Layout.columnWidths = new int[] {0, 4, 0, 4, 0, 4, 0};
        jPanel1Layout.rowHeights = new int[] {0, 4, 0, 4, 0, 4, 0, 4, 0};
        jPanel1.setLayout(jPanel1Layout);

        lblToken.setText("Token:");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jPanel1.add(lblToken, gridBagConstraints);

        cmdCancelar.setIcon(new ImageIcon(getClass().getResource("/com/velsaria/icons/no.png"))); // NOI18N
        cmdCancelar.setText("Cancelar");
        cmdCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cmdCancelarActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        // Cancelar and Aceptar share row 8, in columns 2 and 4.
        jPanel1.add(cmdCancelar, gridBagConstraints);

        cmdAceptar.setIcon(new ImageIcon(getClass().getResource("/com/velsaria/icons/ok.png"))); // NOI18N
        cmdAceptar.setText("Aceptar");
        cmdAceptar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cmdAceptarActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(cmdAceptar, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The logo label gets no icon or text here and spans columns 0 to 4 of the top row.
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(lblLogo, gridBagConstraints);

        cmdOpenDb.setText("Open DB:");
        cmdOpenDb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cmdOpenDbActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        jPanel1.add(cmdOpenDb, gridBagConstraints);

        // Disabled so the path can only come from the Open DB file chooser, not from typing.
        txtDbName.setEnabled(false);
        txtDbName.setPreferredSize(new Dimension(300, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(txtDbName, gridBagConstraints);

        txtToken.setToolTipText("Paste the token");
        // Width 64 is only a preferred size; the HORIZONTAL fill across three columns stretches
        // the field to the row width.
        txtToken.setPreferredSize(new Dimension(64, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(txtToken, gridBagConstraints);

        lblValue.setText("Valor Jugada (Auto):");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        jPanel1.add(lblValue, gridBagConstraints);

        // Display only; saveData never reads this field.
        txtValue.setEnabled(false);
        txtValue.setText("Fetched from API");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel1.add(txtValue, gridBagConstraints);

        getContentPane().add(jPanel1);

        setSize(new Dimension(551, 206));
        setLocationRelativeTo(null);
    }

    private void cmdCancelarActionPerformed(ActionEvent evt) {
        // Closes the frame without saving; with DISPOSE_ON_CLOSE set, the title-bar close does the
        // same.
        dispose();
    }

    private void cmdAceptarActionPerformed(ActionEvent evt) {
        saveData();
    }

    private void cmdOpenDbActionPerformed(ActionEvent evt) {
        JFileChooser fileChooser = new JFileChooser();
        // The filter lists .db files; the chosen absolute path replaces the field text only on
        // APPROVE_OPTION, so cancelling keeps the previous path.
        fileChooser.setFileFilter(new FileNameExtensionFilter("Database files", "db"));
        int returnValue = fileChooser.showOpenDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            txtDbName.setText(selectedFile.getAbsolutePath());
        }
    }

    /**
     * @param args argumentos de linea de comandos / command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new SettingsDialog().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify
    public JButton cmdAceptar;
    public JButton cmdCancelar;
    private JButton cmdOpenDb;
    private JLabel lblValue;
    private JLabel lblToken;
    private JPanel jPanel1;
    private JLabel lblLogo;
    private JTextField txtDbName;
    private JTextField txtToken;
    private JTextField txtValue;

    /**
     * Validates, saves and hands over to Frontend. Both fields must be non-blank after trimming,
     * so a token of three spaces is rejected and the frame stays open.
     */
    private void saveData() {
        String dbName = txtDbName.getText();
        String token = txtToken.getText();
        // Fixed at "0" on every save, whatever the field shows.
        String playValue = "0";

        if (dbName == null || dbName.trim().isEmpty() || token == null || token.trim().isEmpty()) {
            JOptionPane.showMessageDialog(null, "Please enter the required data (DB and Token)",
                "Settings Required", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Revisar si ya hay configuraciones / Check if settings already exist
        Setting existingSetting = databaseSettingsHelper.getFirstSetting();
        
        boolean result;
        if (existingSetting != null) {
            // Actualizar registro existente / Update existing record
            databaseSettingsHelper.updateSetting(existingSetting.getId(), dbName, token, playValue);
            result = true;
        } else {
            // Insertar nuevo registro / Insert new record
            result = databaseSettingsHelper.insertSetting(dbName, token, playValue);
        }
        
        // On success this frame is disposed before Frontend is shown with a new JFrame as owner,
        // the same way Main opens it when settings already exist.
        if (result) {
            // Cerrar dialogo de configuracion y abrir ventana principal / Close config dialog and open main window
            dispose();
            
            // Abrir ventana principal / Open main window
            Frontend frontend = new Frontend(new JFrame(), true);
            frontend.setVisible(true);
        }
    }
}
