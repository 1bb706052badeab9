/*
 * Runs a Swing console for a 3D client: a read-only log pane, a one-line command field and menus
 * whose items all build command strings and pass them to parseCommand, which splits each line into
 * a command word and an argument for handleCommand. Connecting, disconnecting and refreshing go
 * through a Client; refreshed world and creature data is handed to a Viewer and used to rebuild
 * the View menu. Reads from the client run through foxtrot's Worker.post, which keeps the event
 * thread dispatching while the task runs. Every Log message is appended to the pane in a colour
 * chosen by its category.
 */
package com.garsania.net.client3D;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class App extends JFrame {

    static final long serialVersionUID = 1L;
    private Client client;
    private Viewer viewer;
    private StyledDocument styledDocument;
    /**
     * Each line given to parseCommand is appended here, including the command strings built by
     * menu items.
     */
    private ArrayList<String> commandHistory;
    private JTextPane textPane;
    private JTextField inputLine;
    private boolean lockScroll = false;
    /**
     * Set while a follow-up creature refresh is waiting on the event queue, so at most one such
     * refresh is pending at a time.
     */
    private boolean refreshQueued = false;
    private JMenu viewMenu;
    private JMenuBar menuBar;
    private JMenuItem connectItem, disconnectItem;
    private JCheckBoxMenuItem loggingItem;
    private JCheckBoxMenuItem autorefreshItem;
    private JMenu styleMenu;
    private final String DEFAULT_HOST = "127.0.0.1";
    /**
     * Only pre-fills the Connect dialog; handleCommand falls back to its own port literal when
     * none is given.
     */
    private final String DEFAULT_PORT = "9009";

    public App() {
        super("Garsania 3D Client");
        init();
    }

    private void init() {
        JFrame.setDefaultLookAndFeelDecorated(true);
        commandHistory = new ArrayList<String>();
        createChildren();
        createMenuBar();
        // Runs after createChildren, so EXIT_ON_CLOSE replaces the HIDE_ON_CLOSE set there and
        // closing the frame ends the process.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setVisible(true);
        // The client exists before the viewer; if the Viewer constructor throws IOException, the
        // failure is logged and viewer stays null, which the disconnect, style and viewcreature
        // paths check for.
        client = new Client();
        try {
            viewer = new Viewer(this);
            viewer.showInFrame();
        } catch (IOException e) {
            Log.getInstance().log("err", "Couldn't initialize the viewer window: " + e.toString());
            e.printStackTrace();
        }

    }

    private void createChildren() {
        JFrame.setDefaultLookAndFeelDecorated(true);
        setSize(500, 500);
        setLocationRelativeTo(null);
        setLocation(getX() + 255, getY());
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        getContentPane().setLayout(new BorderLayout());

        createTextArea();

        // Each Log message is inserted at the end of the document using the style whose name
        // equals the message category, so only the categories registered in addStylesToDocument
        // get a colour.
        Log.getInstance().addLoggerListener(new ILogListener() {
            public void onMessage(String category, String message) {
                try {
                    styledDocument.insertString(styledDocument.getLength(), message + "\n", styledDocument.getStyle(category));
                    // lockScroll is never changed in this class, so this scroll request runs after
                    // every appended message.
                    if (!lockScroll) {
                        textPane.scrollRectToVisible(textPane.getVisibleRect());
                    }

                } catch (BadLocationException e) {
                    System.err.println("Couldn't insert initial text into text pane.");
                }
            }
        });

    }

    public void setInputLineText(String t) {
        inputLine.setText(t);
    }

    private void createTextArea() {
        textPane = new JTextPane();
        textPane.setEditable(false);
        styledDocument = textPane.getStyledDocument();
        addStylesToDocument(styledDocument);
        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        inputLine = new JTextField();
        inputLine.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The field is cleared before parsing, so the command still leaves the
                        // field empty if handling it fails.
                        String line = inputLine.getText();
                        inputLine.setText("");
                        parseCommand(line);
                    }
                }
        );
        getContentPane().add(inputLine, BorderLayout.SOUTH);
    }

    /**
     * Each call appends one more item to the Style menu; calling it twice with the same name gives
     * two items that send the same "style <name>" command.
     */
    public void AddStyle(String menuName) {
        JMenuItem mi;
        styleMenu.add(mi = new JMenuItem(menuName));
        mi.addActionListener(new StyleListener(menuName));
    }

    private void createMenuBar() {
        menuBar = new JMenuBar();

        JMenu menu = new JMenu("Server");
        menuBar.add(menu);

        JMenuItem mi;

        menu.add(mi = new JMenuItem("Test mode"));
        mi.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        parseCommand("connect mock");
                    }
                }
        );

        menu.add(connectItem = new JMenuItem("Connect"));
        connectItem.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String str =
                                (String) JOptionPane.showInputDialog(
                                App.this,
                                "Enter server address (IP:port)\n",
                                "Connect",
                                JOptionPane.PLAIN_MESSAGE,
                                null,
                                null,
                                DEFAULT_HOST + ":" + DEFAULT_PORT);
                        if (null != str) {
                            str=str.replaceAll(":"," ");
                            parseCommand("connect " + str);
                        }

                    }
                }
        );

        menu.add(disconnectItem = new JMenuItem("Disconnect"));
        disconnectItem.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        parseCommand("disconnect");
                    }
                }
        );

        menu = new JMenu("Simulation");
        menuBar.add(menu);

        menu.add(mi = new JMenuItem("Init"));
        mi.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // A leading ">" makes handleCommand forward everything after it, here
                        // "call /simulator init", unchanged to the server.
                        parseCommand("> call /simulator init");
                    }
                }
        );
        menu.add(mi = new JMenuItem("Start"));
        mi.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        parseCommand("> set /simulator running 1");
                    }
                }
        );
        menu.add(mi = new JMenuItem("Stop"));
        mi.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        parseCommand("> set /simulator running 0");
                    }
                }
        );
        
                menu.add(mi = new JMenuItem("Refresh creatures"));
        mi.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        parseCommand("refreshcreatures");
                    }
                }
        );
        menu.add(mi = new JMenuItem("Refresh world"));
        mi.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        parseCommand("refreshworld");
                    }
                }
        );


        styleMenu = new JMenu("Style");
        menuBar.add(styleMenu);

        viewMenu = new JMenu("View");

        menuBar.add(viewMenu);
        // With no creatures yet, the View menu holds only the World entry.
        rebuildViewMenu(null);


        menu = new JMenu("Options");
        menuBar.add(menu);

        autorefreshItem = new JCheckBoxMenuItem("Autorefresh");
        autorefreshItem.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        switchAutorefresh();
                    }
                }
        );
        menu.add(autorefreshItem);

        loggingItem = new JCheckBoxMenuItem("Logging");
        loggingItem.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        switchLogging();
                    }
                }
        );
        menu.add(loggingItem);
        // setSelected does not fire the action listener, so this only checks the box and leaves
        // the Log's enabled flag as it was.
        loggingItem.setSelected(true);
        setJMenuBar(menuBar);
    }

    public void switchLogging() {
        // Flips the Log's own flag rather than reading the checkbox, so the box and the log agree
        // only while they started in the same state.
        Log.getInstance().setEnabled(!Log.getInstance().isEnabled());
    }

    public void switchAutorefresh() {
        // Checking the box starts the refresh loop; clearing it does nothing here, and the loop
        // ends when refreshCreaturesAction next reads the box.
        if (autorefreshItem.isSelected()) {
            parseCommand("refreshcreatures");
        }
    }

    /**
     * Always starts from an empty menu with a World entry that sends group and index -1, then adds
     * one entry per creature with that creature's group and index.
     */
    public void rebuildViewMenu(Creature[] creatures) {
        viewMenu.removeAll();

        JMenuItem mi;
        mi = new JMenuItem("World");
        mi.addActionListener(new SwitchCreatureAction(this, -1, -1));
        viewMenu.add(mi);
        if (null != creatures) {
            for (Creature c : creatures) {
                mi = new JMenuItem("Creature " + c.toString());
                mi.addActionListener(new SwitchCreatureAction(this, c.getGroup(), c.getIndex()));
                viewMenu.add(mi);
            }
        }
    }

    protected void addStylesToDocument(StyledDocument doc) {
        //Initialize some styles.
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        // Each style derives from the default style and changes only the foreground colour; the
        // names are the log categories used with Log.log.
        StyleConstants.setForeground(doc.addStyle("dbg", def), new Color(150, 150, 150));
        StyleConstants.setForeground(doc.addStyle("wrn", def), new Color(255, 150, 0));
        StyleConstants.setForeground(doc.addStyle("err", def), new Color(255, 0, 0));

        StyleConstants.setForeground(doc.addStyle("cmd", def), new Color(0, 150, 0));

        StyleConstants.setForeground(doc.addStyle("<<<", def), new Color(100, 40, 200));
        StyleConstants.setForeground(doc.addStyle(">>>", def), new Color(30, 100, 200));

    }

    private void parseCommand(String line) {
        commandHistory.add(line);

        int firstSpace = 0;
        if (line.contains(" ")) {
            firstSpace = line.indexOf(" ");
        } else {
            firstSpace = line.length();
        }
        String cmd = line.substring(0, firstSpace).trim();
        String arg = line.substring(firstSpace).trim();

        handleCommand(cmd, arg);
    }

    private void handleCommand(String cmd, String arg) {
        // Logged before dispatch, so unknown commands are echoed as well but otherwise ignored.
        Log.getInstance().log("cmd", cmd + " " + arg);

        if (cmd.equals("connect") || cmd.equals("c")) {
            if (arg.equals("mock")) {
                connectMockAction();
            } else {
                // An empty arg splits into one empty string, so address is "" and port stays 9009;
                // "host abc" fails to parse, logs the error and still connects to host on 9009.
                String[] p = arg.split(" ");
                int port = 9009;
                String address = "";
                if (p.length > 0) {
                    address = p[0];
                }
                try {
                    if (p.length > 1) {
                        port = Integer.parseInt(p[1]);
                    }
                } catch (NumberFormatException e) {
                    Log.getInstance().log("err", "Invalid port, setting default value " + port);
                }
                connectHostAction(address, port);
            }
        } else if (cmd.equals("disconnect")) {
            // Clearing the viewer before closing means the scene is emptied even if closing the
            // connection fails.
            if (viewer != null) {
                viewer.setCreatures(null);
                viewer.setWorld(null);
            }
            client.closeConnection();

        } else if (cmd.equals("refreshcreatures") || cmd.equals("rc")) {
            refreshCreaturesAction();

        } else if (cmd.equals("viewcreature")) {
            viewCreatureAction(arg);
        } else if (cmd.equals("refreshworld") || cmd.equals("rw")) {
            refreshWorldAction();
        } else if (cmd.equals("style") || cmd.equals("s")) {
            styleAction(arg);
        } else if (cmd.equals(">")) {
            serverRequestAction(arg);
        } else if (cmd.equals("quit") || cmd.equals("q")) {
        }
    }

    private void connectMockAction() {

        // The mock path does not check isConnected and always refreshes the world first, then the
        // creatures.
        client.initConnectionMock();
        refreshWorldAction();
        refreshCreaturesAction();

    }

    private void connectHostAction(String address, int port) {

        client.initConnection(address, port);
        // Both refreshes run only when the client reports a live connection after initConnection
        // returns.
        if (client.isConnected()) {
            refreshWorldAction();
            refreshCreaturesAction();

        }

    }

    private void refreshCreaturesAction() {
        Log.getInstance().log("dbg", "refreshCreaturesAction");

        Creature[] creatures = null;
        try {
            // Worker.post runs the task off the event thread while still pumping events, then
            // returns its result or rethrows its exception, so the UI stays responsive during the
            // read.
            creatures = (Creature[]) Worker.post(new Task() {
                public Object run() throws Exception {
                    return client.readCreatures();
                }
            });
            // The viewer and View menu change only on a successful read; on any exception they
            // keep their previous creatures.
            viewer.setCreatures(creatures);
            rebuildViewMenu(creatures);
        } catch (Exception ex) {
            Log.getInstance().log("err", ex.toString());
            ex.printStackTrace();
        }
        Log.getInstance().log("autorefresh " + autorefreshItem.isSelected() + " " + client.isConnected());

        if (autorefreshItem.isSelected() && client.isConnected() && !refreshQueued) {

            // Autorefresh loops by queuing the next refresh on the event thread rather than
            // recursing, so the stack does not grow. The loop stops once the Autorefresh box is
            // cleared or the client reports it is not connected, and a failed read still schedules
            // the next attempt. While one refresh is queued no other is, so there is one loop.
            refreshQueued = true;
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // Cleared before the refresh runs, so that refresh can queue the next one.
                    refreshQueued = false;
                    refreshCreaturesAction();
                }
            });
        }
    }

    private void refreshWorldAction() {
        Log.getInstance().log("dbg", "refreshWorldAction");
        World world = null;
        try {
            // Like the creature refresh, a failed read is logged and leaves the viewer's world
            // unchanged.
            world = (World) Worker.post(new Task() {
                public Object run() throws Exception {
                    return client.readWorld();
                }
            });
            viewer.setWorld(world);
        } catch (Exception e) {
            Log.getInstance().log("err", e.toString());
            e.printStackTrace();
        }
    }

    private void styleAction(String sname) {
        Log.getInstance().log("dbg", "SetStyle " + sname);
        // With no viewer the style name is only logged.
        if (viewer != null) viewer.setStyle(sname);
    }

    private void viewCreatureAction(String arg) {
        // -1 for both is what the World menu entry sends, and it also remains when parsing fails:
        // "3 x" sets group 3, and then index stays -1 because parsing "x" throws; an empty arg
        // leaves both at -1.
        int group = -1;
        int index = -1;

        try {
            String[] p = arg.split(" ");
            if (p.length > 0) {
                group = Integer.parseInt(p[0]);
            }
            if (p.length > 1) {
                index = Integer.parseInt(p[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (viewer != null) viewer.setView(group, index);
    }

    /**
     * A failure is printed to stderr, but the finished message is still logged.
     */
    private void serverRequestAction(String req) {
        Log.getInstance().log("dbg", "serverRequestAction \"" + req + "\"");
        try {
            Worker.post(new Task() {
                public Object run() throws Exception {
                    // The string after ">" is sent as is; any result is discarded.
                    client.send(req);
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.getInstance().log("dbg", "serverRequestAction finished \"" + req + "\"");
    }

    public static void main(String[] args) {
        new App();
    }

    /**
     * Turns a Style menu click into a "style <name>" command so the menu and the typed command
     * share one path.
     */
    class StyleListener implements ActionListener {

        String styleName;

        StyleListener(String styleName) {
            this.styleName = styleName;
        }

        public void actionPerformed(ActionEvent event) {
            parseCommand("style " + styleName);
        }
    }

    /**
     * Holds the group and index of one View menu entry; the World entry uses -1 for both.
     */
    private class SwitchCreatureAction implements ActionListener {

        private App console;
        private int group;
        private int index;

        public SwitchCreatureAction(App console, int group, int index) {
            this.console = console;
            this.group = group;
            this.index = index;
        }

        public void actionPerformed(ActionEvent e) {
            // A creature with group 2 and index 5 produces "viewcreature 2 5", which parseCommand
            // splits and viewCreatureAction parses back into the two numbers.
            console.parseCommand("viewcreature " + group + " " + index);
        }
    }
}
