/*
 * Shows a message in a dialog while an operation runs on a background thread, then replaces it
 * with the operation's success or failure text and enables OK. The constructor builds the dialog,
 * starts the thread and then shows the dialog. The thread calls operate, then hands back to the
 * event thread for postOperate and the label update.
 */
package ethernet;

import ValneTra.Utils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows a text while an operation runs off the event thread, then its success or failure string
 * and an OK button.
 */
public class messageDialog extends JDialog {
    private JLabel lblText = new JLabel();
    private JButton btnOK = new JButton(Resources.getString("Admin.OK"));

    public messageDialog(Container parent, String title, String text, final operation op, boolean modal) {
        // A parent that is not a window is replaced by the window that contains it.
        super(parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent), title,
                modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        lblText.setText(text);
        lblText.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        // OK stays disabled until the result arrives, so the dialog cannot be dismissed
        // mid-operation.
        btnOK.setEnabled(false);
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dispose();
            }
        });
        JPanel pnlButtons = new JPanel();
        pnlButtons.add(btnOK);
        getContentPane().add(lblText, BorderLayout.CENTER);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        // Closing from the title bar is ignored; pressing OK is the only way out.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        Utils.CenterWindow(parent, this);

        new Thread() {
            public void run() {
                final boolean ok = op.operate();
                // Swing components may only be touched on the event thread, so the result is
                // applied there.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        op.postOperate();
                        lblText.setText(ok ? op.getSuccessString() : op.getFailString());
                        btnOK.setEnabled(true);
                        // Packs again because the result text can be longer or shorter than the
                        // waiting text.
                        pack();
                    }
                });
            }
        }.start();
        // The thread starts before this call because a modal dialog blocks here until it is
        // disposed. The queued result update still runs inside the modal event loop.
        setVisible(true);
    }
}
