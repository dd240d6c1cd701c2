/*
 * Shows a text dialog and runs the whole firmware flash from its constructor. It reads the image
 * file, switches the modem to test mode and flash operation, sends the length and sum, then the
 * image in blocks, finishes and resets the modem, and waits for it to answer again. The
 * constructor records the result in success and disposes the dialog, so the caller reads
 * getSuccess once the constructor returns.
 */
package ethernet;

import ValneTra.ETHCommand;
import ValneTra.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Shows the flash text while it sends the firmware image named by FirmwareFile to the modem, then
 * closes. getSuccess() is 1 when the modem was flashed, 2 when it failed.
 */
public class flashDialog extends JDialog {
    private int success = 0;

    public flashDialog(frmADIEthernet frm, boolean modal) {
        super(frm, Resources.getString("SWUpgrade"), modal);
        JLabel lblText = new JLabel("<html>" + Resources.getString("FlashDuringMsg").replace("\n", "<br>") + "</html>");
        lblText.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        getContentPane().add(lblText);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        Utils.CenterWindow(frm, this);
        setVisible(true);
        success = flash() ? 1 : 2;
        dispose();
    }

    public int getSuccess() {
        return success;
    }

    private boolean flash() {
        byte[] image;
        try {
            image = Files.readAllBytes(Paths.get(Resources.getString("FirmwareFile")));
        } catch (IOException e) {
            Utils.println("Firmware file: " + e.getMessage());
            return false;
        }
        ETHCommand command = CommandFactory.CreateCommand();
        if (command.Scan() != ETHCommand.SUCCESS || command.TestMode(true, false) != ETHCommand.SUCCESS
                || command.TestFlashOp() != ETHCommand.SUCCESS)
            return false;
        // Flash operation is followed by the same wait as the final reset, so Scan answers again
        // before flashDownloadInit.
        waitForModem(command);
        if (command.flashDownloadInit() != ETHCommand.SUCCESS)
            return false;

        // the first block: the image length, then the 16-bit sum of its bytes
        int sum = 0;
        for (int i = 0; i < image.length; i++)
            sum += image[i] & 0xFF;
        // The length takes four bytes big-endian, and the sum only its low 16 bits: a 1500-byte
        // image whose bytes sum to 70000 sends 0, 0, 5, 220 and then 0x11, 0x70.
        int len = image.length;
        byte[] first = {(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len, (byte) (sum >> 8),
                (byte) sum};
        // Sequence numbers start at 0 with the first block and rise by one for each data block;
        // the last block uses the current value without incrementing.
        byte seq = 0;
        if (command.flashDownloadData(first, seq++, ETHCommand.BLOCK_FIRST) != ETHCommand.SUCCESS)
            return false;
        // Full MAX_DATALENGTH blocks go out only while more than one block's worth remains. So a
        // non-empty image always ends with a last block of 1 to MAX_DATALENGTH bytes, and an image
        // of exactly two full blocks sends one data block and a full last block.
        int at = 0;
        for (; image.length - at > ETHCommand.MAX_DATALENGTH; at += ETHCommand.MAX_DATALENGTH) {
            if (command.flashDownloadData(Arrays.copyOfRange(image, at, at + ETHCommand.MAX_DATALENGTH), seq++,
                    ETHCommand.BLOCK_DATA) != ETHCommand.SUCCESS)
                return false;
        }
        // The || chain stops at the first failure, so the reset is sent only after both the last
        // block and the done step succeed.
        if (command.flashDownloadData(Arrays.copyOfRange(image, at, image.length), seq, ETHCommand.BLOCK_LAST)
                != ETHCommand.SUCCESS || command.flashDownloadDone() != ETHCommand.SUCCESS
                || command.flashDownloadReset() != ETHCommand.SUCCESS)
            return false;
        waitForModem(command);
        return true;
    }

    // as the library does after a restart: 5 s, then until the modem answers again
    private static void waitForModem(ETHCommand command) {
        Utils.delay(5000);
        while (command.Scan() != ETHCommand.SUCCESS) {
            Utils.delay(1000);
        }
    }
}
