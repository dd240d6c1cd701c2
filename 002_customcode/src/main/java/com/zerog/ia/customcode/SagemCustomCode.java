/*
 * Sets up and tears down an installer's modem support. During install it reads the installer's UI
 * mode and locale from the proxy and picks French or English text. It then writes the reboot
 * warning, firmware-upgrade prompt, flashing notice and modem-not-found checklist into installer
 * variables, and sets whether BridgeMon should be launched. During uninstall it runs a helper
 * executable to close BridgeMon on Windows, or deletes the BridgeMon.app bundle under the install
 * folder on Mac. Both platform checks test the start of the "os.name" system property.
 */
package com.zerog.ia.customcode;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SagemCustomCode extends CustomCodeAction
{
	/**
	 * Run by bare name with no directory, so where it is found depends on how the system resolves
	 * the command.
	 */
	private static final String CLOSEBRIDGEMON_EXE_NAME = "CloseBridgeMon.exe";
	/**
	 * Shown by the installer through getUninstallStatusMessage.
	 */
	private static final String UNINSTALL_MESSAGE = "Closing BridgeMon...";
	
  /**
   * <p>
   * Sets the installer variables holding the localized messages
   * @param proxy  the parameters used by the custom class
   */
	public void install(InstallerProxy proxy) 
	{	
		String localeOfUser;

		// A compareTo result of 0 means the strings are equal ignoring case. In silent mode the
		// locale comes from $LANGUAGE$ and BridgeMon is not launched; otherwise the UI locale is
		// used and the launch flag is "YES".
		if (proxy.substitute("$INSTALLER_UI$").compareToIgnoreCase("SILENT") == 0)
		{
			localeOfUser=proxy.substitute("$LANGUAGE$");
			// An empty $LANGUAGE$ falls back to French.
			if (localeOfUser.length() == 0)
				localeOfUser="fr";
			proxy.setVariable("$LAUNCH_BRIDGEMON$", "NO");
		} else
		{
			localeOfUser = proxy.substitute("$INSTALLER_LOCALE$");	
			proxy.setVariable("$LAUNCH_BRIDGEMON$", "YES");
		}

		// Spliced into the upgrade prompt in both languages, e.g. a value V gives an English text
		// ending "with the V version ?".
		String firmwareVersion = proxy.substitute("$INSTALLED_FIRMWARE$");
		
		String rebootWarning;
    String upgradeMessage;
    String flashMessage;
    String notFoundMessage;
    String check1;
    String check2;
    String check3;
    String check4;
    String check5;
    String check6;
    String check7;
    // The whole locale string must match, ignoring case: "FR_CA" picks French, but "fr_FR" or "de"
    // fall through to English.
    if ((localeOfUser.compareToIgnoreCase("fr") == 0) || (localeOfUser.compareToIgnoreCase("fr_ca") == 0)) {
		rebootWarning = new String("Votre modem SAGEM F@st 908 a \\u00E9t\\u00E9"+ " configur\\u00E9 avec succ\\u00E8s.\\n"+
                  "Vous devez red\\u00E9marrer votre syst\\u00E8me pour que ces modifications soient prises en compte.");

    upgradeMessage = ("Le logiciel de votre modem n'est pas \\u00E0 jour. Voulez-vous le mettre \\u00E0 jour avec la version " + firmwareVersion);
    upgradeMessage += " ?";
    flashMessage = "La mise \\u00E0 jour de la m\\u00E9moire du modem peut durer plusieurs minutes.\\nNe perturbez pas le modem pendant cette op\\u00E9ration (ne pas le d\u00e9brancher ni l'\\u00E9teindre).";
    notFoundMessage = "Le modem SAGEM F@st 908 n'a pas \\u00E9t\\u00E9 trouv\\u00E9, veuillez v\\u00E9rifier les points suivants :\\n";
    check1 = "1. le modem est correctement aliment\\u00E9 (bloc secteur, voyant PWR allum\\u00E9...)\\n"; 
    check2 = "2. le modem est correctement reli\\u00E9 \\u00E0 votre ordinateur avec le c\\u00E2ble fourni\\n";
    check3 = "3. votre carte r\\u00E9seau \\u00E9thernet est bien install\\u00E9e et fonctionne correctement\\n";
    check4 = "4. le voyant \\u00E0 gauche du connecteur \\u00E9thernet (ETH) du modem est allum\\u00E9\\n";
    // check5 and check6 together form point 5, so the seven check variables hold six numbered
    // points.
    check5 = "5. si vous utilisez un pare-feu (firewall) , v\\u00E9rifiez que l'acc\\u00E8s au port UDP 3456 est autoris\\u00E9\\n"; 
    check6 = "    (entr\\u00E9e/sortie)\\n"; 
    check7 = "6. votre syst\\u00E8me a peut-\\u00EAtre besoin d'\\u00EAtre red\\u00E9marr\\u00E9 pour communiquer avec le modem";
	} else
	{
    rebootWarning = new String("Your SAGEM F@st 908 modem has been successfully reconfigured.\\n"+
                  "You must restart your system in order to apply the modifications done.");
    upgradeMessage = ("The firmware of your modem is not uptodate. Would you like to upgrade it with the "+ firmwareVersion);
    upgradeMessage += " version ?";
    flashMessage = "The upgrade of the modem may take several minutes.\\nPlease do not disturb the modem during the upgrading operation (don't unplug it nor shut it down).";                
    notFoundMessage = "The SAGEM F@st 908 modem has not been found, please check the the following points:\\n";
    check1 = "1. the modem is correctly powered (mains adapter unit, PWR led on...)\\n";
    check2 = "2. the modem is correctly plugged to the computer with the furnished cable\\n";
    check3 = "3. your ethernet card is well installed and correctly works\\n";                
    check4 = "4. the left led of the modem ethernet port (ETH) is on\\n";
    check5 = "5. if you are using a firewall, please check the access of the UDP port 3456 is authorized\\n";
    check6 = "    (input/output)\\n";
    check7 = "6. perhaps your system need to be restarted in order to communicate with the modem";
	}    

		// Both branches assign every one of these eleven values, so the installer gets the same
		// variables whichever language was chosen.
		proxy.setVariable("$SETUP_REBOOT_WARNING$", rebootWarning);
		proxy.setVariable("$UPGRADE_MODEM_MSG$", upgradeMessage);
		proxy.setVariable("$FLASH_DURING_MSG$", flashMessage);
		proxy.setVariable("$MODEM_NOT_FOUND$", notFoundMessage);
		proxy.setVariable("$CHECK1$", check1);  
		proxy.setVariable("$CHECK2$", check2);  
		proxy.setVariable("$CHECK3$", check3);  
		proxy.setVariable("$CHECK4$", check4);  
		proxy.setVariable("$CHECK5$", check5);  
    
		proxy.setVariable("$CHECK6$", check6);  
		proxy.setVariable("$CHECK7$", check7);  
	}

	/**
   * <p>
   * Closes BridgeMon on Windows and removes the BridgeMon application on Mac
   * @param prox  the parameters used by the custom class
   */
	public void uninstall(UninstallerProxy prox)
	{
		if (this.IsWindows())
		{
			try
			{
				Runtime myRuntime = Runtime.getRuntime();
				// waitFor blocks until the helper exits, so the uninstall goes on only after
				// BridgeMon has been asked to close. A missing executable or an interrupted wait
				// is swallowed and the uninstall continues.
				Process myprocess = myRuntime.exec(CLOSEBRIDGEMON_EXE_NAME);
				myprocess.waitFor();
			} catch (IOException ioe){
				// Capture the IOE if the file does not exists or cannot be opened 
			} catch (InterruptedException intE) {	
				// Capture the InterruptedException if the wait for the process is interrupted
			}
	    }
		if(this.IsMAC()){
			  // The bundle path is the install root plus the platform separator plus
			  // "BridgeMon.app".
			  String	d = prox.getValue("lax.root.install.dir");
			  String sep = System.getProperty("file.separator");
			  d += sep;
			  String fich =d + "BridgeMon.app";
			  File file = new File(fich);
			  // The bundle is a folder: what it holds goes first. The results of the deletes are not checked.
			  if(file.exists())
				  deleteTree(file);
		}
	}    

	// A link is removed, not followed.
	private void deleteTree(File file)
	{
		// listFiles gives null for a plain file, which ends the recursion, and a symbolic link is
		// given null on purpose so its target's contents are left alone.
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				deleteTree(children[i]);
		// Runs after the children are removed, because a directory can only be deleted once it is
		// empty.
		file.delete();
	}
    
  /**
   * No status text is shown while installing.
   */
  public String getInstallStatusMessage() {
      return "";                                                                                                                                                                                                                                                                                                        
  }

  public String getUninstallStatusMessage() {
      return UNINSTALL_MESSAGE ;                                                                                                                                                                                                                                                                                                        
  }       
	/**
	 * The length guard returns false before substring could throw on a name shorter than seven
	 * characters. For example, "Windows 10" gives the prefix "Windows", which matches.
	 */
	public boolean IsWindows ()
	{    
		final String WINDOWS= new String("windows");
		boolean ret = false; 
		String sys = System.getProperty("os.name");
		int len = sys.length();
		if (len < WINDOWS.length()){
			return false;
		}else
			ret = sys.substring(0, WINDOWS.length()).equalsIgnoreCase(WINDOWS);
		return ret;
	    
	}
	/**
	 * Same prefix test as IsWindows: "Mac OS X" gives the prefix "Mac" and returns true, while
	 * "Linux" returns false.
	 */
	public boolean IsMAC ()
	{    
		final String MAC= new String("mac");
		boolean ret = false; 
		String sys = System.getProperty("os.name");
		int len = sys.length();
		if (len < MAC.length()){
			return false;
		}else
			ret = sys.substring(0, MAC.length()).equalsIgnoreCase(MAC);
		return ret;
	    
	}
}
