package ethernet;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;

import ValneTra.DynamicParameters;
import ValneTra.ETHCommand;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import modem.ModemStandIn;

import org.junit.After;

/**
 * Starts the modem stand-in and the program as its main does; each test class runs in a JVM of
 * its own, since the state machine and ChangeConfig are singletons.
 */
public abstract class ProgramTest {
    protected ModemStandIn modem;

    protected void startModem(String... options) throws Exception {
        modem = new ModemStandIn(options); // on the hcp.port that the pom sets
        modem.start();
    }

    protected frmADIEthernet startProgram() {
        frmADIEthernet.main(new String[0]);
        for (Frame frame : Frame.getFrames())
            if (frame instanceof frmADIEthernet)
                return (frmADIEthernet) frame;
        throw new AssertionError("no main window");
    }

    @After
    public void stopModem() throws Exception {
        if (modem != null)
            modem.stop();
    }

    // the modem's dynamic parameters, read in test mode, or null
    protected static DynamicParameters readDynamic() {
        ETHCommand command = ETHCommand.CreateCommand();
        if (command.Scan() != ETHCommand.SUCCESS || command.TestMode(true, false) != ETHCommand.SUCCESS
                || command.TestReadDynamic() != ETHCommand.SUCCESS)
            return null;
        return new DynamicParameters(command.getData());
    }

    protected static void waitUntil(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    protected static boolean shows(Component c, String text) {
        if (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).contains(text))
            return true;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (shows(child, text))
                    return true;
        return false;
    }

    // a visible window other than the main one that shows the text, or null
    protected static Window dialogShowing(String text) {
        for (Window w : Window.getWindows())
            if (w.isVisible() && !(w instanceof frmADIEthernet) && shows(w, text))
                return w;
        return null;
    }

    protected static void waitForDialogAndPress(final String text, String button) throws Exception {
        waitUntil(text, 60, () -> dialogShowing(text) != null);
        click(dialogShowing(text), button);
    }

    protected static void click(Component c, final String button) throws Exception {
        final AbstractButton b = find(c, AbstractButton.class, button);
        SwingUtilities.invokeLater(() -> b.doClick());
        // a modal dialog that the click opens runs this too
        SwingUtilities.invokeAndWait(() -> { });
    }

    // the first component of that type, with that text when the text is not null
    protected static <T extends Component> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
