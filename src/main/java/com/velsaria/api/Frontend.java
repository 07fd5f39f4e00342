/*
 * Runs a Swing window that, every ten seconds, forwards unsent rows from a SQLite database to a
 * remote API. Rows that fail to send are kept in a local store and resent first. The sync starts
 * on the window's first activation. Start, Stop, Exit, window close and the Settings menu all go
 * through runApi, and all but Start first check a password with ApiClient.verifyAccess. The shared
 * state is the scheduler field, the volatile isRunning flag and the button states; each prompt
 * that pauses the scheduler remembers whether it was running and restarts it through runApi(true)
 * if the user stays.
 */
package com.velsaria.api;

import com.velsaria.models.Setting;

public class Frontend extends javax.swing.JFrame {

    /**
     * Source of the stored settings; every password check and every runApi(true) call reads
     * getFirstSetting() again, so edited settings are picked up on the next start.
     */
    private final DatabaseSetting databaseSettingsHelper;
    private javax.swing.JButton cmdExit;
    private javax.swing.JButton cmdStart;
    private javax.swing.JButton cmdStop;
    private javax.swing.JLabel lblGamePrice;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JMenu mnuEditSetting;
    private javax.swing.JMenuItem mnuItemSettings;
    /**
     * Static so that logMessage can be called without an instance, including from the scheduler
     * and price threads; it is assigned only in initComponents, so logMessage needs a constructed
     * Frontend first.
     */
    static javax.swing.JTextArea text_area_log;
    
    /**
     * Single-thread executor running the sync task; it is null before the first start and after
     * runApi(false). handleWindowClose and the settings handler leave a shut-down executor here,
     * which runApi(true) replaces because its isShutdown check passes.
     */
    private java.util.concurrent.ScheduledExecutorService scheduler;    
    /**
     * Price used for the play_value of each record: first the stored setting, then the price
     * fetched from the API once that request returns.
     */
    private String playValue;

    
    /**
     * Creates new form Frontend
     */
    public Frontend(java.awt.Frame parent, boolean modal) {
        databaseSettingsHelper = new DatabaseSetting();
                
        initComponents();
        // Manejar el cierre de la ventana
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE set just above, the title-bar close does nothing by itself;
        // this listener routes it to handleWindowClose, so closing from the title bar only
        // disposes the frame after verifyAccess accepts the password.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                handleWindowClose();
            }
        });
        
    }
    
    /**
 * Maneja el cierre de la ventana requiriendo verificación de contraseña.
 *
 * - Se detiene el scheduler para evitar ejecutar tareas periódicas mientras se pide la contraseña.
 * - Si el usuario confirma credenciales -> se cierra/dispose la ventana.
 * - Si el usuario cancela o la verificación falla -> se vuelve a mostrar/activar la ventana
 *   y, si estaba en ejecución, se reanuda (runApi(true)).
 */
private void handleWindowClose() {
    // isRunning indica si el scheduler estaba activo.
    boolean wasRunning = isRunning;

    // Si hay scheduler activo, detenlo de forma segura para que durante la verificación no se ejecuten
    // tareas periódicas.
    if (scheduler != null && !scheduler.isShutdown()) {
        // Clearing isRunning first makes a tick that is already executing, or one that fires
        // before shutdown takes hold, return at its first check; shutdownNow then cancels the
        // periodic task and interrupts the worker. wasRunning, read above, keeps the earlier state
        // for the restore paths below.
        isRunning = false;
        scheduler.shutdownNow();
        logMessage("🛑 Scheduler stopped for exit verification.");
        try {
            // Waits up to two seconds for a running tick to finish, and the prompt is shown either
            // way; an interrupt while waiting is re-asserted on the event thread instead of being
            // dropped.
            scheduler.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // The password field is passed as the message, so the confirm dialog shows it as its body;
    // showConfirmDialog blocks the event thread until the user answers.
    javax.swing.JPasswordField passwordField = new javax.swing.JPasswordField();
    int option = javax.swing.JOptionPane.showConfirmDialog(
            this,
            passwordField,
            "Enter Password to Exit",
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.PLAIN_MESSAGE
    );

    logMessage("Debug: handleWindowClose option value = " + option);

    // OK (verificar)
    if (option == javax.swing.JOptionPane.OK_OPTION) {
        // getPassword returns a char array; it is turned into a String because verifyAccess is
        // called with one.
        String enteredPassword = new String(passwordField.getPassword());
        try {
            // The client is rebuilt from the first stored setting for every check; a null client
            // is turned into an exception so it ends in the same Connection Error path as a failed
            // request.
            Setting setting = databaseSettingsHelper.getFirstSetting();
            ApiClient apiClient = Common.createApiClient(setting);
            if (apiClient == null) {
                throw new Exception("Failed to create API client");
            }

            // The same action name, desktop_close_app, is passed here, in cmdStopActionPerformed
            // and in the settings handler, so all three prompts ask verifyAccess the same
            // question.
            if (apiClient.verifyAccess("desktop_close_app", enteredPassword)) {
                // Contraseña correcta -> cerrar la ventana.
                logMessage("✅ Exit authorized - closing application window.");
                // The scheduler was already shut down above, so no sync ticks remain for this
                // window once it is disposed.
                this.dispose();
                return;
            } else {
                javax.swing.JOptionPane.showMessageDialog(
                        this,
                        "Incorrect password!",
                        "Access Denied",
                        javax.swing.JOptionPane.ERROR_MESSAGE
                );
                // Contraseña incorrecta: dejar la ventana visible para reintentar.
                // Si estaba en ejecución, reanudamos el scheduler.
                if (wasRunning) {
                    // Restores the state from before the prompt: only a scheduler that was running
                    // is restarted, and runApi(true) builds a fresh executor because the old one
                    // is shut down.
                    cmdStart.setEnabled(false);
                    cmdStop.setEnabled(true);
                    runApi(true);
                }
                // Asegurar que la ventana esté al frente y visible.
                this.setVisible(true);
                // setVisible and toFront bring the frame back in front of other windows after the
                // modal dialogs close.
                this.toFront();
                return;
            }
        } catch (Exception e) {
            // Any failure from reading settings, building the client or the verify call ends here;
            // the exit is refused and the exception message is shown to the user.
            e.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Error contacting server: " + e.getMessage(),
                    "Connection Error",
                    javax.swing.JOptionPane.ERROR_MESSAGE
            );
            // En caso de error, volver a mostrar la ventana y reanudar el scheduler si procede.
            if (wasRunning) {
                // On a connection error the sync is restarted just as on a wrong password, so an
                // unreachable server does not leave the sync stopped.
                cmdStart.setEnabled(false);
                cmdStop.setEnabled(true);
                runApi(true);
            }
            this.setVisible(true);
            this.toFront();
            return;
        }
    }

    // Cancel o usuario cerró el diálogo (CANCEL o CLOSED) -> abortar cierre y volver a mostrar la ventana
    if (option == javax.swing.JOptionPane.CANCEL_OPTION || option == javax.swing.JOptionPane.CLOSED_OPTION) {
        // Reanudar scheduler si estaba en ejecución
        if (wasRunning) {
            // Cancel and closing the dialog both abort the exit; CLOSED_OPTION is returned when
            // the dialog is closed from its title bar.
            cmdStart.setEnabled(false);
            cmdStop.setEnabled(true);
            runApi(true);
        }

        // Volver a mostrar la ventana y traer al frente
        this.setVisible(true);
        this.toFront();
        logMessage("User cancelled exit; application continues running.");
        return;
    }

    // Si viene otro código (raro), tratamos como cancelación, volvemos a mostrar UI.
    if (wasRunning) {
        // Any other return value is handled like a cancel and logged with its code, so this method
        // keeps the window open unless the password was accepted.
        cmdStart.setEnabled(false);
        cmdStop.setEnabled(true);
        runApi(true);
    }
    this.setVisible(true);
    this.toFront();
    logMessage("handleWindowClose: unexpected option=" + option);
}

    
    

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every component before any is configured; text_area_log is assigned here, which
        // is what makes the static logMessage usable.
        jToolBar1 = new javax.swing.JToolBar();
        cmdExit = new javax.swing.JButton();
        cmdStart = new javax.swing.JButton();
        cmdStop = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        text_area_log = new javax.swing.JTextArea();
        jMenuBar1 = new javax.swing.JMenuBar();
        mnuEditSetting = new javax.swing.JMenu();
        mnuItemSettings = new javax.swing.JMenuItem();

        setTitle("Client Api");
        // windowActivated fires each time the frame gains focus, including after each dialog
        // closes; formWindowActivated lets only the first one start the sync.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowActivated(java.awt.event.WindowEvent evt) {
                formWindowActivated(evt);
            }
        });

        jToolBar1.setRollover(true);

        cmdExit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/velsaria/icons/exit.png"))); // NOI18N
        cmdExit.setText("Exit");
        cmdExit.setFocusable(false);
        cmdExit.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cmdExit.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        cmdExit.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdExitActionPerformed(evt);
            }
        });
        jToolBar1.add(cmdExit);

        cmdStart.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/velsaria/icons/start.png"))); // NOI18N
        cmdStart.setText("Start");
        // Start begins disabled because the sync is started automatically on first activation;
        // runApi keeps Start and Stop in opposite states.
        cmdStart.setEnabled(false);
        cmdStart.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cmdStart.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        cmdStart.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdStartActionPerformed(evt);
            }
        });
        jToolBar1.add(cmdStart);

        cmdStop.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/velsaria/icons/pause.png"))); // NOI18N
        cmdStop.setText("Stop");
        cmdStop.setFocusable(false);
        cmdStop.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        cmdStop.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        cmdStop.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdStopActionPerformed(evt);
            }
        });
        jToolBar1.add(cmdStop);

        // Agregar JLabel para mostrar el precio del juego a la derecha
    lblGamePrice = new javax.swing.JLabel();
    // The placeholder stays until the background price request in runApi returns a value.
    lblGamePrice.setText(" Price: - ");
    lblGamePrice.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 16)); // Negrita, tamaño 16
    lblGamePrice.setForeground(new java.awt.Color(204, 0, 0)); // Color rojo
    
    // Agregar espaciador para empujar el precio a la derecha
    jToolBar1.add(javax.swing.Box.createHorizontalGlue());
    // The horizontal glue added just before takes the free toolbar width, pushing this label to
    // the right edge, and the 10-pixel strut after it keeps the label off the border.
    jToolBar1.add(lblGamePrice);
    jToolBar1.add(javax.swing.Box.createHorizontalStrut(10)); // Un pequeño margen de 10px

    getContentPane().add(jToolBar1, java.awt.BorderLayout.PAGE_START);

    text_area_log.setColumns(20);
    text_area_log.setRows(5);
    // Disabled so the user cannot type into the log; text still arrives through logMessage.
    text_area_log.setEnabled(false);
    jScrollPane1.setViewportView(text_area_log);

    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

    mnuEditSetting.setText("Edit");

    mnuItemSettings.setText("Settings");
    mnuItemSettings.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            mnuItemEditSettingsActionPerformed(evt);
        }
    });
    mnuEditSetting.add(mnuItemSettings);

    jMenuBar1.add(mnuEditSetting);

    setJMenuBar(jMenuBar1);


        // Fixed initial size, then centred on the screen because the reference component is null.
        setSize(new java.awt.Dimension(556, 328));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    private void cmdExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdExitActionPerformed
        // The Exit button reuses the close-window path, so it asks for the same password as the
        // title-bar close.
        handleWindowClose(); // cerrar desde el botón con verificación
    }//GEN-LAST:event_cmdExitActionPerformed

    private void cmdStartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdStartActionPerformed
        // Start asks for no password; runApi(true) returns with a log line if a live scheduler
        // already exists.
        runApi(true);
    }//GEN-LAST:event_cmdStartActionPerformed

private void formWindowActivated(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowActivated
    // The flag is cleared before runApi so that later activations, such as returning from the
    // password dialogs, do not start a second run.
    if (firstActivation) {
        firstActivation = false;
        runApi(true); // Runs only the first time
    }
}//GEN-LAST:event_formWindowActivated

    private void cmdStopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdStopActionPerformed
    // Mostrar ventana para ingresar contraseña
    javax.swing.JPasswordField passwordField = new javax.swing.JPasswordField();
    // Unlike exit and settings, the scheduler is not paused while this prompt is open, so ticks
    // keep running until the password is accepted.
    int option = javax.swing.JOptionPane.showConfirmDialog(
            this,
            passwordField,
            "Enter Password to Stop",
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.PLAIN_MESSAGE
    );

    if (option == javax.swing.JOptionPane.OK_OPTION) {
        String enteredPassword = new String(passwordField.getPassword());

        try {
            Setting setting = databaseSettingsHelper.getFirstSetting();
            ApiClient apiClient = Common.createApiClient(setting);
            if (apiClient == null) {
                throw new Exception("Failed to create API client");
            }

            // Verificar la contraseña con el servidor
            if (apiClient.verifyAccess("desktop_close_app", enteredPassword)) {
                // Only a verified password reaches runApi(false); a wrong password or an error
                // leaves the sync running with the buttons unchanged.
                runApi(false); // Contraseña correcta → detiene
            } else {
                javax.swing.JOptionPane.showMessageDialog(
                        this,
                        "Incorrect password!",
                        "Access Denied",
                        javax.swing.JOptionPane.ERROR_MESSAGE
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Error contacting server: " + e.getMessage(),
                    "Connection Error",
                    javax.swing.JOptionPane.ERROR_MESSAGE
            );
        }
    }
}//GEN-LAST:event_cmdStopActionPerformed

    private void mnuItemEditSettingsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_mnuItemEditSettingsActionPerformed
    // Se pide contraseña para editar ajustes.

    // Si hay scheduler en ejecución lo detenemos temporalmente para evitar ejecuciones concurrentes.
    // Preparamos la opción de reanudarlo si el usuario cancela la verificación.
    boolean wasRunning = isRunning;
    // Same pause as in handleWindowClose: isRunning is cleared so a pending tick returns early,
    // then the executor is shut down and given two seconds to finish.
    if (scheduler != null && !scheduler.isShutdown()) {
        isRunning = false;
        scheduler.shutdownNow();
        logMessage("🛑 Scheduler stopped for settings edit.");
        try {
            scheduler.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Mostrar ventana para ingresar contraseña
    javax.swing.JPasswordField passwordField = new javax.swing.JPasswordField();
    // The scheduler stays stopped for as long as this dialog is open.
    int option = javax.swing.JOptionPane.showConfirmDialog(
            this,
            passwordField,
            "Enter Password",
            javax.swing.JOptionPane.OK_CANCEL_OPTION,
            javax.swing.JOptionPane.PLAIN_MESSAGE
    );

    if (option == javax.swing.JOptionPane.OK_OPTION) {
        String enteredPassword = new String(passwordField.getPassword());

        try {
            Setting setting = databaseSettingsHelper.getFirstSetting();
            ApiClient apiClient = Common.createApiClient(setting);
            if (apiClient == null) {
                throw new Exception("Failed to create API client");
            }

            // Verificar la contraseña con el servidor
            if (apiClient.verifyAccess("desktop_close_app", enteredPassword)) {
                // Contraseña correcta → abrir diálogo de settings.
                SettingsDialog settingsDialog = new SettingsDialog();
                // After a verified password the settings dialog opens and this frame is disposed;
                // the scheduler is not restarted on this path, so syncing stays stopped.
                settingsDialog.setVisible(true);

                // Cerramos esta ventana (Frontend).
                this.dispose();
            } else {
                javax.swing.JOptionPane.showMessageDialog(
                        this,
                        "Incorrect password!",
                        "Access Denied",
                        javax.swing.JOptionPane.ERROR_MESSAGE
                );
                // Si contraseña incorrecta, reanudar scheduler si estaba en ejecución.
                if (wasRunning) {
                    // After a wrong password the sync is resumed only if it was running before the
                    // prompt, so a stopped sync stays stopped.
                    cmdStart.setEnabled(false);
                    cmdStop.setEnabled(true);
                    runApi(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(
                    this,
                    "Error contacting server: " + e.getMessage(),
                    "Connection Error",
                    javax.swing.JOptionPane.ERROR_MESSAGE
            );
            // En caso de error, reanudar scheduler si estaba en ejecución para mantener el servicio.
            if (wasRunning) {
                cmdStart.setEnabled(false);
                cmdStop.setEnabled(true);
                runApi(true);
            }
        }
    } else {
        // El usuario canceló la ventana; reanudar el scheduler si estaba en ejecución previa.
        if (wasRunning) {
            // Cancel, closing the dialog or any other answer lands in this else, which restores
            // the earlier running state the same way.
            cmdStart.setEnabled(false);
            cmdStop.setEnabled(true);
            runApi(true);
        }
    }
    
}//GEN-LAST:event_mnuItemEditSettingsActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        
        // The frame is built and shown on the Swing event thread, as Swing components require.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                Frontend frontend = new Frontend(new javax.swing.JFrame(), true);
                frontend.setVisible(true);
            }
        });
    }
    
    /**
     * Volatile because the scheduler thread reads it at the start of each tick while the event
     * thread writes it; it is the flag that tells a tick to return without work.
     */
    private volatile boolean isRunning = false; // Track state safely
    /**
     * Read and written only from formWindowActivated on the event thread.
     */
    private boolean firstActivation = true; // Marker to run only once

/**
 * true starts the sync and false stops it. Starting builds a new database reader, local store and
 * API client from the current settings and captures them in the scheduled task, so each start sees
 * edited settings. Stopping shuts the executor down, waits up to five seconds and clears the
 * field.
 */
private void runApi(boolean status) {
    if (status) {
        // Buttons and isRunning switch to the running state before the checks below; they stay so
        // when a scheduler is already running, and switch back when no client can be built.
        cmdStart.setEnabled(false);
        cmdStop.setEnabled(true);
        isRunning = true; // Mark as running

        // Validar si el scheduler existe y está en ejecución
        if (scheduler != null && !scheduler.isShutdown()) {
            // A live executor means a task is already scheduled; returning here keeps a second,
            // concurrent task from being created.
            logMessage("⚠️ Scheduler already running. Stop it first.");
            return;
        }

        // The token builds the API client, the db location becomes the SQLite path, and the play
        // value seeds each record's play_value until the live price arrives.
        Setting setting = databaseSettingsHelper.getFirstSetting();
        String app_token = setting.getToken();
        String dbPath = setting.getDb_location();
        
		// Leer el valor de play_value desde la configuración
        playValue = setting.getPlay_value();
        
        logMessage("⚙️ Configuration loaded - Play Value: " + playValue);
        System.out.println("⚙️ Play Value configured: " + playValue);

        // The JDBC URL is jdbc:sqlite: followed by the stored path; for example, a stored path
        // data/app.db gives jdbc:sqlite:data/app.db. User and password are empty strings.
        GodPlayerDatabase godPlayerDatabase = new GodPlayerDatabase("jdbc:sqlite:" + dbPath, "", "");
		godPlayerDatabase.setPlayValue(playValue); // Configurar el playValue
        
        // The local retry store is created once per start, and every tick of this start shares
        // that instance.
        LocalDatabase localDatabase = new LocalDatabase("", "");

        // Crear cliente API
        ApiClient apiClient = Common.createApiClient(app_token);
        // Without a client the method returns before the price request and the scheduler are
        // created, so no ticks run, and Start is enabled again.
        if (apiClient == null) {
            logMessage("❌ Failed to create API client. Check configuration.");
            cmdStart.setEnabled(true);
            cmdStop.setEnabled(false);
            isRunning = false;
            return;
        }

        // Al iniciar, obtener el precio del juego en un hilo separado para no bloquear
        Thread priceThread = new Thread(() -> {
            // The price request runs on its own thread so the event thread is not blocked; it runs
            // once per start and the scheduler does not repeat it.
            String price = apiClient.getGamePrice();
            if (price != null) {
                // Strips quotes, spaces, closing braces and commas from the raw reply; for
                // example, a reply of "1,500"} becomes 1500, which Double.parseDouble below can
                // read.
                price = price
                              .replace("\"", "")
                              .replace(" ", "")
                              .replace("}", "")
                              .replace(",", "");
                // From here on, records read by this start's GodPlayerDatabase carry the fetched
                // price instead of the stored play value.
                playValue = price; 
				// Actualizar directamente la instancia existente
                godPlayerDatabase.setPlayValue(price);

                String finalPrice = price;
                // The label and the log are Swing components, so the update is posted to the event
                // thread; finalPrice exists because the lambda needs an effectively final copy of
                // price.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    try {
                        double amount = Double.parseDouble(finalPrice);
                        // getInstance uses the default locale, so 1500 is shown with that locale's
                        // grouping, for example 1,500 in an English locale.
                        java.text.NumberFormat formatter = java.text.NumberFormat.getInstance();
                        String formattedPrice = formatter.format(amount);

                        lblGamePrice.setText(" Price: $" + formattedPrice + " ");

                        // También lo mostramos en el log
                        logMessage("💰 Current Game Price: $" + formattedPrice);
						logMessage("⚙️ Syncing sales with live price: $" + finalPrice);

                    } catch (NumberFormatException e) {
                        // If the cleaned reply is not a number it is shown as is, and no log line
                        // is written for it.
                        lblGamePrice.setText(" Price: $" + finalPrice + " ");
                    }
                });
            }
        });
        priceThread.start();

        // Inicializar el scheduler
        scheduler = java.util.concurrent.Executors.newScheduledThreadPool(1);
        // Initial delay 0 runs the first tick right away, then every 10 seconds; at a fixed rate,
        // a tick that runs long delays the next one instead of overlapping it.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // The first tick waits for the price request, so its records carry the live price.
                priceThread.join();
                // Verificar si el estado ha cambiado o si la aplicación está siendo apagada
                if (!isRunning || Thread.currentThread().isInterrupted()) {
                    // A tick that sees isRunning cleared or its thread interrupted does nothing,
                    // which covers ticks already queued when a pause or stop began.
                    logMessage("🛑 Scheduler task stopped.");
                    return;
                }

                System.out.println("\n━━━━━━━━━━━━━━━━━ CICLO DE SINCRONIZACIÓN [" + new java.util.Date() + "] ━━━━━━━━━━━━━━━━━");
                
// PRIORIDAD: Verificar registros pendientes locales ANTES de procesar nuevos
int localCount = localDatabase.getLocalRecordCount();
// Each tick first drains the local retry store, so records saved there by failed sends go out
// before new rows.
if (localCount > 0) {
    logMessage("📦 Found " + localCount + " pending local records. Sending batch...");
    System.out.println("📦 MODO RECUPERACIÓN: " + localCount + " registros pendientes en BD local");
    
    // Enviar hasta 50 registros por lote
    String localRecordsJson = localDatabase.getRecordsFromAccountAsJson(50);
    // Nothing is sent when the batch JSON is an empty array or an empty string.
    if (!localRecordsJson.equals("[]") && !localRecordsJson.isEmpty()) {
        boolean localResponse = apiClient.sendPostRequest(localRecordsJson);
        if (localResponse) {
            // Rows are deleted from the local store only after the API accepts the batch, using
            // the ids carried in the same JSON.
            localDatabase.deleteRecordsByIds(localRecordsJson);
            // The remaining count is worked out from the count read before sending; for example,
            // 30 pending gives max(0, -20) = 0, and 120 pending gives 70.
            logMessage("✅ Local batch sent successfully! Remaining: " + Math.max(0, localCount - 50));
        } else {
            // On a failed local send the whole tick ends here, so no new rows are read during this
            // tick.
            logMessage("❌ Failed to send local records. Will retry next cycle.");
            System.out.println("⚠️  API OFFLINE: Los datos permanecen en BD local para reintentar");
            
            // CRÍTICO: Salir del ciclo para no saturar si la API está caída
            return;
        }
    }
}

// SOLO leer de godPlayerDatabase si el backlog es pequeño (menos de 100)
// Esto da prioridad total al vaciado de datos antiguos si el backlog es alto
if (localCount < 100) {
    // New rows are read only when fewer than 100 records wait locally. For example, a tick with
    // 120 pending sends 50 local ones and skips new rows; the next tick, with 70 pending, sends 50
    // more and then also reads new rows.
    String lastRecordsJson = godPlayerDatabase.getLastRecordsFromAccountAsJson();
    if (!lastRecordsJson.equals("[]") && !lastRecordsJson.isEmpty()) {
        System.out.println("📡 MODO NORMAL: Procesando nuevos registros de God Player DB");
        
        // Enviar JSON original sin modificar
        boolean response = apiClient.sendPostRequest(lastRecordsJson);
        // On success the source rows get sent = 1 so the next query skips them; on failure the
        // batch is stored locally for the retry path at the top of the tick.
        if (response) {
            godPlayerDatabase.markRecordsAsSent(lastRecordsJson);
            logMessage("✅ New records sent and marked successfully!");
        } else {
            // Guardar localmente para reintentar
            localDatabase.insertRecordsFromJson(lastRecordsJson);
            logMessage("💾 Failed to send new records, saved locally for retry.");
            System.out.println("⚠️  API OFFLINE: Datos guardados en BD local");
        }
    } else if (localCount == 0) {
        // Logged only when the tick found neither new rows nor a local backlog.
        logMessage("✓ No new records to send. System up to date.");
        System.out.println("✓ Sistema sincronizado - Sin registros pendientes");
    }
} else {
    // With 100 or more records pending, new rows wait in the source database until the backlog
    // drops below 100.
    logMessage("⚠️  Too many pending local records (" + localCount + "). Skipping new records until backlog clears.");
    System.out.println("⚠️  BACKLOG ALTO: Priorizando envío de " + localCount + " registros pendientes");
}

System.out.println("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n");
                
            } catch (Exception e) {
                // Verificar si la excepción es por interrupción
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    // Exceptions are caught so the periodic task keeps running, because an
                    // exception escaping a scheduleAtFixedRate task cancels all later ticks; an
                    // interruption has its flag restored so the executor sees it.
                    logMessage("Scheduler interrupted during execution.");
                    Thread.currentThread().interrupt(); // Marcar el hilo como interrumpido
                } else {
                    logMessage("Error in scheduler: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, 0, 10, java.util.concurrent.TimeUnit.SECONDS); // Ejecuta cada 10 segundos
    } else {
        // Stopping sets the buttons and clears isRunning first, so a tick in progress returns at
        // its next check.
        cmdStart.setEnabled(true);
        cmdStop.setEnabled(false);
        isRunning = false; // Mark as stopped

        // Detener el scheduler de forma segura
        if (scheduler != null && !scheduler.isShutdown()) {
            logMessage("🛑 Stopping scheduler...");
            // shutdownNow cancels the periodic task and interrupts the worker; awaitTermination
            // then waits up to five seconds, and a timeout is only logged.
            scheduler.shutdownNow(); // Intentar detener inmediatamente el scheduler
            try {
                // Esperar hasta que todas las tareas hayan terminado
                if (!scheduler.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    logMessage("⚠️ Scheduler did not terminate gracefully.");
                } else {
                    logMessage("✅ Scheduler stopped successfully.");
                }
            } catch (InterruptedException e) {
                // If the event thread is interrupted while waiting, shutdown is requested again
                // and the interrupt flag is restored for the caller.
                scheduler.shutdownNow(); // Forzar detención si hay interrupción
                Thread.currentThread().interrupt(); // Restaurar el estado de interrupción
                logMessage("⚠️ Scheduler interruption failed.");
            }
            // Clearing the field lets the next runApi(true) pass its null check and build a new
            // executor.
            scheduler = null; // Liberar la referencia al scheduler
        }
    }
}
    // Helper method for calls from other classes
public static void logMessage(String message) {
    // The scheduler and price threads log too, so the text area is changed on the event thread.
    javax.swing.SwingUtilities.invokeLater(() -> {
    // Each message becomes one line of the shared log area.
    text_area_log.append(message + "\n");
    // Moving the caret to the end of the document makes the scroll pane follow the newest line.
    text_area_log.setCaretPosition(text_area_log.getDocument().getLength());
    });
}
}
