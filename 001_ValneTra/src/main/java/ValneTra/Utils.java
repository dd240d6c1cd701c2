/*
 * Static helpers used across the program: console output, byte and unsigned formatting, a sleep,
 * OS and JVM checks, and Swing dialogs.
 */
package ValneTra;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;

public class Utils {

	public static void println() {
		System.out.println();
	}

	public static void println(String s) {
		System.out.println(s);
	}

	public static void print(String s) {
		System.out.print(s);
	}

	// two hex digits
	public static String HexString(byte b) {
		// toHexString drops the leading zero, so 0x0A gives "A", which is padded to "0A"; the &
		// 0xFF keeps a negative byte from giving eight digits.
		String s = Integer.toHexString(b & 0xFF).toUpperCase();
		return (s.length() == 1) ? "0" + s : s;
	}

	public static long unsignedInt(int i) {
		// Example: -1 becomes 4294967295.
		return i & 0xFFFFFFFFL;
	}

	public static void delay(int ms) {
		try {
			// An interrupt ends the sleep early and is swallowed, so a caller cannot tell a
			// cut-short wait from a full one.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean isJvm11() {
		return System.getProperty("java.version").startsWith("1.1.");
	}

	public static void CenterWindow(Component parent, Window window) {
		window.setLocationRelativeTo(parent);
	}

	public static void MessageBox(Component parent, String message, String title, int messageType) {
		JOptionPane.showMessageDialog(parent, message, title, messageType);
	}

	// returns the chosen option, JOptionPane.YES_OPTION (0) for yes
	public static int WarningBox(Component parent, String message, String title, int messageType,
			int optionType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
	}
}
