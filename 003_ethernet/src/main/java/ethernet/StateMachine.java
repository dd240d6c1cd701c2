/*
 * A background thread polls a modem over Ethernet through an ETHCommand from CommandFactory,
 * moving it between disconnected, connected, boot, test, autoconfig, operational and DSL-rate
 * states. run resets the link, then on each pass calls stateLoop with the current state and
 * failure count. stateLoop refreshes the form panels on the Swing thread and dispatches to one
 * Change method per state. Those methods read modem status or data and set State,
 * OutstandingRequest and goDSLRate, which the next pass acts on. A SuspendRequester blocks the
 * loop between SuspendState and RestartState, and getInstance hands out one shared instance.
 */
package ethernet;

import ValneTra.ATMStat;
import ValneTra.DynamicParameters;
import ValneTra.ETHCommand;
import ValneTra.Utils;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class StateMachine extends Thread {

   /**
    * Created on the first getInstance call; the frm passed to any later call is ignored.
    */
   private static StateMachine	sm;
   private boolean StopIt;
   private int State;
   /**
    * Counts consecutive failed polls; DoFailure drops to ETH_DC once it reaches TRIAL_LIMIT.
    * stateLoop also receives it as bNumRetries, so panels refresh only on passes with no pending
    * failure.
    */
   private int OutstandingRequest;
   private ETHCommand command;
   /**
    * Pause between passes in run; while disconnected run sleeps half of it, 1700 ms.
    */
   public static final int INTERVAL         =3400;   	// 3.4 sec
   public static final int TRIAL_LIMIT      =2;   		// number of attempts
   private frmADIEthernet frm;
   private byte BridgeLock;
   private int pipeAutoState;
   private String mainTitle;
	/**
	 * Diagnostic dialog state shared across instances: idiag counts disconnected refreshes, and
	 * bdiag stays true from showing the dialog until it has been closed.
	 */
	private static JDialog jdiagdialog = null;
	private static int idiag = 0;
	private static boolean bdiag = false;
   /**
    * Set when the connected panel is shown, so the not-found dialog appears only after the modem
    * has been seen at least once.
    */
   private static boolean bModemSearched=false;

   
   /**
    * Link-up times from the operational data; a new value below the old one means the link came up
    * again since the last poll.
    */
   private long LastLinkUpTime,OldLinkUpTime;
   /**
    * True while the DSL rates still have to be read for the current operational period.
    */
   private boolean goDSLRate;
   private boolean firstTest;
   
   static final int ETH_DC          =0;
   static final int ETH_CONNECTED   =1;
   static final int ETH_IDMABOOT    =2;
   static final int ETH_TEST        =3;
   static final int ETH_INIT        =4;
   static final int ETH_OPER        =5;   
   static final int ETH_GETDSLRATE  =6;
 
   	/**
   	 * Builds the instance on first use; later calls return it unchanged.
   	 */
   	public static StateMachine getInstance(frmADIEthernet frm){
		if(sm==null) sm=new StateMachine(frm);
		return sm;
	}

    /**
     * Tries Scan up to TRIAL_LIMIT times. With the limit of 2, two failed scans leave the machine
     * in ETH_DC, otherwise it starts in ETH_CONNECTED.
     */
    private StateMachine(frmADIEthernet frm) {
        command=CommandFactory.CreateCommand();
        
		int nCnt=0;
		boolean bRes=false;
		do{
	    	nCnt++;
    		bRes=(command.Scan()==ETHCommand.SUCCESS);
		}
    	while (!bRes && nCnt<TRIAL_LIMIT);

         if(bRes) {
             State=ETH_CONNECTED;
         }
         else State=ETH_DC;
         OutstandingRequest=0;
         OldLinkUpTime=0;
         LastLinkUpTime=0;
         StopIt=false;
         goDSLRate=true;
         firstTest=true;
         pipeAutoState=1;
         mainTitle=Resources.getString("ProductType");
         
         this.frm=frm;
         
         idiag = 0;
         bdiag = false;
         bModemSearched=false;
    }

    public void stateLoop(int bState, int bNumRetries) {
		if(bNumRetries==0) updateGUI(bState);

        switch(bState)
        {
            case ETH_DC: //0
                ChangeDC();
              break;
            case ETH_CONNECTED: //1
                ChangeETHCON();
                break;
            case ETH_IDMABOOT: //2
                ChangeIDLEorINIT();
                break;
            case ETH_TEST: //3
                ChangeTest();
                break;
            case ETH_INIT: //4
                ChangeIDLEorINIT();
                break;
            case ETH_OPER: //5
                ChangeOPER();
                break;
            case ETH_GETDSLRATE: //6 it is substate of Operational
                ChangeGETDSLRATE();
                break;
        }
        // The configuration job runs only once the modem has answered beyond plain connection.
        if(bState !=ETH_DC && bState != ETH_CONNECTED) 
            frm.changeconfig.DoJob(); 
    }
    
    private void updateGUI(final int bState)
    {
		// Operational states are skipped because getOperInfo and ChangeGETDSLRATE update those
		// panels themselves.
		if(bState != ETH_OPER && bState != ETH_GETDSLRATE){
			SwingUtilities.invokeLater( new Runnable() {public void run()
	            {
	            switch(bState)
	            {
		            case ETH_DC:
		                frm.updatePanels( Resources.getString("ModemDisconnected"), 
				      "DC.gif","DC_16.gif", 
				      mainTitle +
				      Resources.getString("ToolTipDisconnected"),
		 		      false, false );
		            break;
		            case ETH_CONNECTED:
			    			bModemSearched = true;
		                frm.updatePanels(Resources.getString("ModemConnected"),
				      "DISCONNECTED.gif","DISCONNECTED_16.gif",
				      mainTitle + 
                        Resources.getString("ToolTipConnected"),
		 		      true, false);
		            break;
		            case ETH_IDMABOOT:
		                frm.updatePanels(Resources.getString("ModemIDMABOOT"),
				      "INITIALIZING.gif","INITIALIZING_16.gif",
				      mainTitle + 
                        Resources.getString("ToolTipIDMABOOT"),
		 		      true, false );
		            break;
		            case ETH_TEST:
		                frm.updatePanels(Resources.getString("ModemTest") ,
				      "IDLE.gif","IDLE_16.gif",
				      mainTitle +
                        Resources.getString("ToolTipTest"),
		 		      true, false );
		            break;
		            case ETH_INIT:
		                frm.updatePanels(Resources.getString("ModemAutoConfig"),
				      "OPERATIONAL.gif","OPERATIONAL_16.gif",
				      mainTitle +
                        Resources.getString("ToolTipAutoconfig"),
		 		      true, true);
		            break;
                default:
                break;
		    }
		    // With TRIAL_LIMIT 2, the first two disconnected refreshes raise idiag from 0 to 2,
		    // and the third shows the dialog if bModemSearched is set. If it is not set, idiag
		    // just stays at 2. The dialog from createDialog is modal.
		    switch( bState )
		    {
      	  	case ETH_DC:
				if(!bdiag)
				{
					if(idiag >= TRIAL_LIMIT)
					{
						if(bModemSearched) 
						{
							bModemSearched=false;
							bdiag = true;
							String msg = Resources.getString("DiagModemNotFound");
							msg += Resources.getString("DiagNotFound1");
							msg += Resources.getString("DiagNotFound2");
							msg += Resources.getString("DiagNotFound3");
							msg += Resources.getString("DiagNotFound4");
							msg += Resources.getString("DiagNotFound5");							
							msg += Resources.getString("DiagNotFound6");							
							msg += Resources.getString("DiagNotFound7");																					
						 
							jdiagdialog = new JOptionPane( msg, 
								JOptionPane.INFORMATION_MESSAGE).createDialog(frm, Resources.getString("MainTitle"));
							Utils.CenterWindow(jdiagdialog.getParent(), jdiagdialog);
							jdiagdialog.setResizable(false);
							jdiagdialog.setVisible(true);
						}
					}
					else
						idiag++;
				}
	          	break;
      	  	// Once the dialog has been closed in any other state, the counters clear so a later
      	  	// disconnection can show it again.
      	  	default:
				if(bdiag)
				{
					if ( jdiagdialog != null)
					{
						if(!jdiagdialog.isVisible())
						{
							idiag = 0;
							bdiag = false;
							jdiagdialog = null;
						}
					}
				}
			  	break;
		    }
           }
          });       
		}

    }
	
    /**
     * Discards the old command and scans with a fresh one; a failed scan counts toward TRIAL_LIMIT
     * instead of changing state at once.
     */
    private void ChangeDC() {
        if(command!=null) command.clear();
        command=CommandFactory.CreateCommand();
        
        if(command.Scan()==ETHCommand.SUCCESS) {
            State=ETH_CONNECTED;
            OldLinkUpTime=0;
            OutstandingRequest=0;
        }
        else DoFailure();
    }

    /**
     * On a good status, NextState picks the state from the reply. Any failure makes the count 1,
     * so every failed status triggers a rescan, and the count is cleared right after. The state
     * falls to ETH_DC only when that rescan returns FAIL.
     */
    private void ChangeETHCON() {
          int bModemState=command.getModemStatus();
          if(bModemState==ETHCommand.SUCCESS) {
              OutstandingRequest=0;
              OldLinkUpTime=0;
              goDSLRate=true;
              NextState();
          }
          else {
              OutstandingRequest++;
              if( OutstandingRequest==1) {
              int bReset=command.Scan();
              if(bReset==ETHCommand.FAIL) State=ETH_DC;
              OutstandingRequest=0; goDSLRate=true;
            }
          }
    }

    /**
     * A software mode of 0, 1 or 255 keeps the test state and warns once, until newUpgrade re-arms
     * firstTest. Otherwise the state stays only when bit 0x10 is set and the low four bits are
     * clear: 0x10 stays, while 0x12 and 0x00 both call restart.
     */
    private void ChangeTest() {
        if(command.TestReadDynamic()==ETHCommand.FAIL) {
            DoFailure(); 
            return;
        }
        final byte[] bStatDynVal=command.getData();
        OutstandingRequest=0;
        OldLinkUpTime=0;
        int value=new DynamicParameters(bStatDynVal).getSWMode();
        if(value==0 || 
           value==1 ||
           value==255 ) {
            if(firstTest) {
				Utils.MessageBox(frm, Resources.getString("PrevFailed"), 
                                Resources.getString("Warning"), JOptionPane.WARNING_MESSAGE );
                firstTest=false;
            }
            return;
        }
        if( (bStatDynVal[0] & 0x01)  !=0 || 
            (bStatDynVal[0] & 0x02)  !=0 || 
            (bStatDynVal[0] & 0x04)  !=0 || 
            (bStatDynVal[0] & 0x08)  !=0) {
            restart();
            return;
        }
        // no status bit set at all
        if( (bStatDynVal[0] & 0x01)  ==0 && 
            (bStatDynVal[0] & 0x02)  ==0 && 
            (bStatDynVal[0] & 0x04)  ==0 && 
            (bStatDynVal[0] & 0x08)  ==0 && 
            (bStatDynVal[0] & 0x10)  ==0 ) {
                restart();
        }
    } 

    /**
     * Shared by the boot and autoconfig states; both only wait for the status to name the next
     * state.
     */
    private void ChangeIDLEorINIT() {
        if(command.getModemStatus()==ETHCommand.SUCCESS) {
           OutstandingRequest=0;
           OldLinkUpTime=0;
           NextState();
        }
        else DoFailure();
    }

    /**
     * NextState may move away from operational; the ATM data is parsed only if the state is still
     * ETH_OPER.
     */
    private void ChangeOPER() {
          if(command.getModemStatus()==ETHCommand.SUCCESS) {
              NextState();
              if(State==StateMachine.ETH_OPER) {
           	     getOperInfo(command.getData());
     		  }
              OutstandingRequest=0;
          }
          else DoFailure();
    }
    
    
    /**
     * Example: with an old up time of 500 and a new one of 620, the link has held and the first
     * poll moves to ETH_GETDSLRATE. A new value of 10 returns to ETH_CONNECTED, whose next good
     * status sets goDSLRate again.
     */
    private void getOperInfo(byte [] bOper) {
        ATMStat atmstat=new ATMStat(Resources.getString("Day"), Resources.getString("Days"));
        atmstat.makeATMParams(bOper);
        LastLinkUpTime=atmstat.getLinkUpTime();
        BridgeLock=atmstat.getBridgeState();
        pipeAutoState=atmstat.getBridgeAutoState();
        // Copied before goDSLRate is cleared below, so the Swing callback sees whether this was
        // the first operational report.
        final boolean firstTime = goDSLRate;
        SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                frm.updateOperational(bOper, firstTime);
                }
            }
        ); 
        if(LastLinkUpTime >= OldLinkUpTime) { 
            if(goDSLRate) { // just for the 1st time
                State=ETH_GETDSLRATE;
                goDSLRate=false;
            }
       }
       else State=ETH_CONNECTED;
       OldLinkUpTime=LastLinkUpTime;
    }

    private void ChangeGETDSLRATE() {
        long DSLRate=command.getDSLRates();
        if(DSLRate!=ETHCommand.CMV_ERROR) {
            // Down rate is bits 16 and up, up rate is the low 8 bits, each counted in units of 32.
            // For example 0x00A00020 gives down 0xA0*32 = 5120 and up 0x20*32 = 1024. CMV_ERROR
            // marks a failed read and counts as a failure instead.
            final int DownDSLRate=(int)((DSLRate & ~0xffffL)>>16)*32;
            final int UpDSLRate=(int)(DSLRate & 0xffL)*32;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        frm.setDSLRatesText(UpDSLRate, DownDSLRate);
                    }
                }
            );
            // A successful read returns to ETH_OPER; goDSLRate stays false, so the rates are not
            // read again until the link restarts.
            OutstandingRequest=0;
            State=ETH_OPER;
        }
        else DoFailure();

    }

    /**
     * Byte 1 of the reply holds the modem state. The datapump case leaves goDSLRate alone so
     * repeated operational polls don't reread rates; an unknown value leaves State unchanged.
     */
    private void NextState() {
        int value=command.getData()[1];
        switch (value){  //set state
            case ETHCommand.MS_IDMABOOT:
                goDSLRate=true;
	        State=ETH_IDMABOOT;//just wait for Ethernet
	        break;
            case ETHCommand.MS_AUTOCONFIG:
                goDSLRate=true;
                State=ETH_INIT;//for autoconfig state
	        break;
            case ETHCommand.MS_DATAPUMP:
	        State=ETH_OPER;
	        break;
            case ETHCommand.MS_TESTMODE:
                goDSLRate=true;
                State=ETH_TEST;
	        break;
            default:
        }
    }

    /**
     * Sets the state from a modem state code given by a caller; unknown codes fall back to ETH_DC.
     * The rate read and link-time check restart in every case.
     */
    public void FindState(byte nextState) {
        goDSLRate=true;
        OldLinkUpTime=0;
        switch(nextState){
            case ETHCommand.MS_IDMABOOT:
	        State=ETH_IDMABOOT;//just wait for Ethernet
	        break;
            case ETHCommand.MS_AUTOCONFIG:
                State=ETH_INIT;//for autoconfig state
	        break;
            case ETHCommand.MS_DATAPUMP:
	        State=ETH_OPER;
	        break;
            case ETHCommand.MS_TESTMODE:
                State=ETH_TEST;
                break;
            default:
                State=ETH_DC;
        }
    }

    /**
     * With TRIAL_LIMIT 2, the first failure keeps the state and the second drops to ETH_DC with
     * the counter cleared.
     */
    private void DoFailure() {
        OutstandingRequest++;
        if (OutstandingRequest>=TRIAL_LIMIT) {
            State=ETH_DC;OutstandingRequest=0;
            goDSLRate=true;
        }
    }

    public void setState(int value) {
     	        State=value;
    }

    public int getCurrentState() {
        return State;
    }
    
    public int getAutoState() {
        return pipeAutoState;
    }

    public byte getBridgeState() {
        return BridgeLock;
    }
    
    public void setBridgeState(byte value) {
        BridgeLock=value;
    }

    /**
     * State is set to ETH_CONNECTED first, so a failed scan leaves it there unless DoFailure hits
     * the limit. The counter is zeroed afterward either way.
     */
    public void reset() {
        
        setState(ETH_CONNECTED);
        if(command!=null) command.clear();
        command=CommandFactory.CreateCommand();

        if(command.Scan()==ETHCommand.SUCCESS) {
            State=ETH_CONNECTED;
        }
        else {
          DoFailure();
        }
        OutstandingRequest=0;
        OldLinkUpTime=0;
        LastLinkUpTime=0;
        goDSLRate=true;
	
    }

    public void newUpgrade() {
        firstTest=true;
	}

    public void restart() {
        // Resets only when the modem confirms the restart.
        if(command.restartOperation()) reset();
    }
    
    /**
     * Waits for a resume first, then resets. count tracks consecutive disconnected passes: the
     * first sleeps 1700 ms, and the second resets and clears it. Interrupts are swallowed and the
     * loop goes on.
     */
    public void run(){
            try{
                        suspender.waitForResume();
            }
            catch (InterruptedException e) {
			}
            reset();
            int count=0;
            while(!StopIt) {
		
                try {
			        suspender.waitForResume();            
                    stateLoop(State, OutstandingRequest);
                    if(State==ETH_DC) {
                        if(++count==2) {
                            count=0; 
                            reset();
                        }
                        sleep(INTERVAL/2);
                        continue;
                    }
                    count=0;
                    sleep(INTERVAL);
                }
                catch (InterruptedException e) {
                }
            }
    }    

    /**
     * Pause flag guarded by its own monitor; set wakes every waiter so the flag is rechecked.
     */
    private class SuspendRequester
	{
		private boolean suspend; // State variable

		// Set the suspend state.
		public synchronized void set(boolean value)
		{
			suspend = value;// Change the state

			notifyAll(); // Notify everyone who is waiting
		} // set

		// Called by another thread to block this thread while suspended.
		public synchronized void waitForResume()
			throws InterruptedException
		{
			while (suspend)
				wait(); // Block myself while the suspend state is true.
		} // waitForResume
	}    

    public void SuspendState() {
       	suspender.set(true);
   }
    
    public void RestartState() {
       	suspender.set(false);
   }

    /**
     * Field initializers run before the constructor body, so the suspender exists before run can
     * call it.
     */
    private SuspendRequester suspender = new SuspendRequester();
}
