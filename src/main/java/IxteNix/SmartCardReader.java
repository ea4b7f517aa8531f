/*
 * Finds the PC/SC smart card readers, picks the reader that holds the configured company card, and
 * relays command APDUs to that card for the terminals that use it. InitSmartCard drives the setup:
 * UpdateSmartCardReaders, or ReinitializeService on request, refreshes terminallist;
 * ReadCompanyCardSerialNumber connects to a reader, reads a serial and a card type byte, then
 * resets the card; ConnectToCard opens it again and records whether it runs T=0 or T=1.
 * getCommandResponseBytes sends each command through sendCardData and rewrites some commands when
 * the protocol implied by the command's shape differs from the card's. Failures are shown by
 * dialog, terminal status or tray message, stored through setErrorString, and pushed to
 * Main.Mainconnection together with the lock state summarised by getSmartCardChange.
 */
package IxteNix;

import java.awt.Component;
import java.awt.TrayIcon;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.JOptionPane;

import jnasmartcardio.Smartcardio;

import org.slf4j.Logger;

/**
 * Every method reads and writes the shared fields below and none is synchronized; terminals
 * coordinate their use of the card through setWorking and clearWorking.
 */
public class SmartCardReader {

	/**
	 * Source of the reader list, replaced each time UpdateSmartCardReaders or ReinitializeService
	 * runs.
	 */
	TerminalFactory    factory;
        CardTerminals      terminals    = null;
        /**
         * Refreshed on every reader update; Settings stores an index into this list as the
         * selected reader, so that index only means something against the list as last read.
         */
        List<CardTerminal> terminallist = null;
        /**
         * The reader currently chosen from terminallist; ConnectToCard uses it when no reader is
         * passed, and isCardConnected polls it.
         */
        private CardTerminal  terminal;
        /**
         * The last connected card; ReadCompanyCardSerialNumber disconnects it with a reset once
         * the serial is read, and CardDisconnected disconnects it without clearing this reference.
         */
        private Card  card;
        /**
         * Basic channel of the most recent connection; the two-argument getCommandResponseBytes
         * sends on it.
         */
        private CardChannel cardchannel;
        /**
         * Set by InitSmartCard once readers are found and cleared by ReaderDisconnected; while
         * false, ConnectToCard runs InitSmartCard before connecting.
         */
        private boolean ReaderConnected = false;
        /**
         * Lock flag paired with LockedTerminalId: working is true exactly while a terminal id
         * holds the card through setWorking.
         */
        private boolean working = false;
        private String LockedTerminalId = "";
        /**
         * Owner for the dialogs; only AddCompanyCard replaces it, and only with a non-null
         * component.
         */
        private Component parent = null;
        /**
         * 0 for T=0 and 1 for T=1, from the last successful connect; it starts at 0 before any
         * connect.
         */
        private int CardProtocol = 0;
        /**
         * Protocol string handed to CardTerminal.connect; "*" lets the reader negotiate, and after
         * a connect it holds the negotiated name, so later connects ask for that protocol until
         * RecconnectCard changes it.
         */
        private String Protocol = "*";
        /**
         * Protocol inferred from the shape of the commands being relayed: -1 after each connect, 0
         * or 1 once getCommandResponseBytes recognises a command; while it is -1 no conversion is
         * done.
         */
        private int DtcoProtocol;
        /**
         * A command with one byte appended; it survives between calls, so in the T=0 to T=1 path a
         * later 0xC0 command sends this buffered command instead of itself.
         */
        private byte[] T0T1Buffer; 
        /**
         * The serial bytes read from the card without the two status bytes; it stays non-null only
         * after a full company card read, is cleared by CardDisconnected, and isCardConnected
         * requires it.
         */
        private byte[] cardnumber;
        /**
         * Type from the last type byte read; CardDisconnected does not reset it, so it describes
         * the last card examined.
         */
        private CardType cardtype;
        /**
         * Company card matched against the known list or newly registered by AddCompanyCard; null
         * while no card is identified.
         */
        private CompanyCard companycard; 
        /**
         * Null means no pending error; hasError and the status byte of getSmartCardChange read it.
         */
        private String errorString = null;
	
	/**
	 * Package-private and empty; the reader and card state is filled in later by InitSmartCard or
	 * AddCompanyCard.
	 */
	SmartCardReader() {
	}
	
	/**
	 * The switch in ReadCompanyCardSerialNumber maps type bytes 0 to 4 onto the first five
	 * constants in declaration order.
	 */
	private enum CardType {
		NoCard,
		DriverCard, 
		WorkshopCard,
		ControlCard,
		CompanyCard,
		UnknownCard
	}
	
	/**
	 * Returns false after telling the user when no reader can be listed; with reinitialize set,
	 * the reflective ReinitializeService replaces the normal factory lookup and its result becomes
	 * noreader directly.
	 */
	public boolean UpdateSmartCardReaders(Terminal term, boolean reinitialize)    {
		boolean noreader = false;
                // Local flag choosing between the jnasmartcardio provider and the default
                // TerminalFactory; ReinitializeService receives the same value so both paths
                // target the same implementation.
                boolean useJnaSmartcardio = false;

                if (reinitialize)
                    {
                       // ReinitializeService returns true when it ends with no readers, which
                       // matches the meaning of noreader.
                       noreader = ReinitializeService(useJnaSmartcardio);
                    }
                else 
                    {
                        try
                            {
                                if (useJnaSmartcardio)
                                {
                                Main.getLogger().info("Trying comsmartcardio");
                                    // Inserting the provider before asking for the PC/SC type lets
                                    // getInstance resolve that type, with no parameters, from this
                                    // provider.
                                    Security.insertProviderAt(new Smartcardio(), 0);
                                    factory = TerminalFactory.getInstance("PC/SC", null);
                                }
                                else
                                    {
                                        factory = TerminalFactory.getDefault();
                                    }
                            }
                        catch (NoSuchAlgorithmException ex)
                            {
				// An unavailable PC/SC type is logged and the default factory is used instead, so
				// the reader listing below still runs.
				Main.getLogger().error((String) null, ex);
                                factory = TerminalFactory.getDefault();
                            }
			// Get the list of terminals in the system
                        try
                            {
                                terminals = factory.terminals();
                                // A null collection and an empty list are both treated as having
                                // no reader.
                                if (terminals == null)
                                    {	
                                        noreader = true;
                                    } 
                                else
                                    {
                                        terminallist = terminals.list();
                                        if (terminallist.isEmpty())
                                            {
                                                noreader = true;
                                            }
                                    }
                            } 
                        catch(CardException ex)      // No readers installed, or no terminal with present card
                            {
                                // The switch is keyed on the cause's message, which carries the
                                // PC/SC error name; only the first two groups set noreader, while
                                // the default case reports the error and leaves noreader as it
                                // was.
                                switch (ex.getCause().getMessage())
                                    {       
                                        case "SCARD_E_NO_READERS_AVAILABLE":
                                                noreader = true;
                                                break;
                                        case "SCARD_E_NO_SERVICE":
                                        case "SCARD_E_SERVICE_STOPPED":
                                                noreader = true;
                                                // A stopped service is reported at once in the tray,
                                                // and the no-reader report below follows as well.
                                                Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderServiceStopped"), TrayIcon.MessageType.ERROR);
                                                break;
                                        default:
                                                setErrorString("Smart card reader unknown error: " + ex.getMessage());
                                                Main.getLogger().error("Smart card reader unknown error", ex);
                                                // Unknown errors go to a modal dialog only when the
                                                // parent component has focus; otherwise to the
                                                // calling terminal's status line, and with neither,
                                                // to the tray.
                                                if(parent != null && parent.isFocusOwner())
                                                    {
                                                        Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"),
                                                                       JOptionPane.ERROR_MESSAGE);
                                                    }
                                                else if(term != null)
                                                    {
                                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                                                    }
                                                else
                                                    {
                                                        Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                                                    }
                                                
                                                        break;
                                    }
                                // Any listing failure ends with Close, which drops a card still
                                // considered connected.
                                Close();
                            }
                        catch (Smartcardio.EstablishContextException ex)
                            {
                                // Failing to establish a PC/SC context in the jnasmartcardio
                                // provider is treated as having no reader.
                                noreader = true;
                            }
                    }
                if(noreader)
                    {   
			Main.getLogger().info("No smart card reader available.");
                        // While terminals are being loaded the user gets a dialog that closes
                        // itself after a 60 second countdown; later the message goes to the
                        // terminal or the tray.
                        if(Main.LoadingTerminals)
                            {
                                Globals.showMessageDialogCountDown(parent, Main.messages.getString("NoSmartCardReader"), Main.GetName() + Main.messages.getString("SmartCardReaderError"),
                                              JOptionPane.ERROR_MESSAGE,60);
                            }
                        else if(term != null)
                            {
                                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("NoSmartCardReader"));
                            }
                        else
                            {
                                Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("SmartCardReaderError"), Main.messages.getString("NoSmartCardReader"), TrayIcon.MessageType.ERROR);
                            }
                        return false;
                    }
                return true;
	}
        
/**
 * Returns true when no reader is available afterwards, including on every failure, so callers read
 * its result as "no reader"; the flag selects which provider's internal classes the reflection
 * targets.
 */
private boolean ReinitializeService(boolean jnasmartcardio)
    {
     // We use reflection to re-establish the PCSC contextId by
    // calling SCardEstablishContext() and re-creating all currently-available terminals.
        try
            {
                Main.getLogger().info("Reinitializing Smart Card Service.");
                Class pcscterminal;
                if (jnasmartcardio)
                    pcscterminal = Class.forName("ro.svt.comsmartcardio.Smartcardio");
                else pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
		// contextId is read and written as a static field, so the Class object passed to setLong
		// below is ignored as an instance.
		Field contextId = pcscterminal.getDeclaredField("contextId");
                contextId.setAccessible(true);
                Class pcsc;
                if (jnasmartcardio)
                    pcsc = Class.forName("jnasmartcardio.PCSC");
                else pcsc = Class.forName("sun.security.smartcardio.PCSC");
                // SCardEstablishContext is invoked as a static method with the scope constant read
                // from the same class, giving a fresh context id.
                Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", int.class);
                SCardEstablishContext.setAccessible(true);
                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                SCARD_SCOPE_USER.setAccessible(true);
                long newId = (Long)SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc));
                // The new id is stored before the factory and terminal list are fetched, so the
                // listing below is done after the context swap.
                contextId.setLong(pcscterminal, newId);
                factory = TerminalFactory.getDefault();
                terminals = factory.terminals();
                // The terminals object keeps its terminals in a map field; clearing it through the
                // Map interface empties that cache before list() runs.
                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                Class classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
                clearMap.invoke(fieldTerminals.get(terminals));
                terminallist = terminals.list();
                // An empty list is reported as true, the same sense as noreader in
                // UpdateSmartCardReaders.
                return terminallist.isEmpty();
            }
        catch(ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | NoSuchMethodException | SecurityException | InvocationTargetException ex)  
            {
                // Any reflection failure, such as a missing class or field, is logged and reported
                // as no reader.
                Main.getLogger().info("ReinitializeService exception", ex);
                return true;
            }
        catch(CardException ex)      // No readers installed, or no terminal with present card
            {
                // Every branch returns true; the cases differ only in how much is logged.
                switch (ex.getCause().getMessage())
                    {       
                        case "SCARD_E_NO_READERS_AVAILABLE":
                                Main.getLogger().warn("SCARD_E_NO_READERS_AVAILABLE");
                                return true;
                        case "SCARD_E_UNKNOWN_READER":
                        case "SCARD_E_NO_SERVICE":
                        case "SCARD_E_SYSTEM_CANCELLED":
                        case "SCARD_E_SERVICE_STOPPED":
                        case "Unknown error 0x6c6":
                        case "SCARD_E_INSUFFICIENT_BUFFER":
                                Main.getLogger().error(ex.getCause().getMessage());
                                return true;
                        default:
                                Main.getLogger().error((String) null, ex);
                                return true;
                    }
            }
    }

	/**
	 * Shorthand for a normal, non-reflective setup with no terminal to report to.
	 */
	public boolean InitSmartCard(boolean message)    
	{
          return   InitSmartCard(message, null, false);
        }
        
        /**
         * Same setup, with failures reported on the given terminal's status line when no dialog
         * applies.
         */
        public boolean InitSmartCard(boolean message, Terminal term)    
	{
          return   InitSmartCard(message,  term, false);
        }
        
        /**
         * Returns true once the company card's reader is known, trying in turn the saved reader, a
         * scan of every reader for the saved serial, and finally AddCompanyCard when no serial is
         * stored.
         */
        public boolean InitSmartCard(boolean message, Terminal term, boolean reinitialize)    
	{   	
		// Drops any card left open and clears cardnumber, so the checks below rely only on reads
		// made in this call.
		CardDisconnected();
                if(!UpdateSmartCardReaders(term,reinitialize))
                    {
                        return false;
                    }
                byte[] zero = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		ReaderConnected = true;
		// A saved index past the end of the list is reset and saved, e.g. index 2 with two readers
		// listed becomes -1.
		if (terminallist.size()<=Settings.getSelectedCardReader())
                    {
                        Settings.setSelectedCardReader(-1);
			Settings.Save();
                    }
                if(Settings.getSelectedCardReader() > -1)
                    {
                        terminal = terminallist.get(Settings.getSelectedCardReader());
                        try 
                            {
                                // The read connects, checks the card type and resets the card; it
                                // returns null when any step fails or the card is not a company
                                // card, which falls through to the scan below.
                                byte[] serial = ReadCompanyCardSerialNumber(terminal,message);
                                if(serial != null && Arrays.equals( serial, Settings.getCompanySerialNumber()))
                                    {
					// Returns straight after the match; the read has already disconnected the
					// card, unlike the scan below, which ends in ConnectToCard.
					companycard = CompanyCard.map.get(Globals.getHexString(serial));
                                        return true;
                                    }
                        }
                     catch (CardException ex) 
                        {
                                // A card removed from the saved reader only logs and falls through
                                // to the full scan, since the card may sit in another reader; the
                                // other causes stop the setup with false.
                                Close();
                                switch (ex.getCause().getMessage())
                                {       
                                        case "SCARD_W_REMOVED_CARD":
                                        case "Card has been disconnected":
                                                Main.getLogger().info("Card probably in another card reader.");
                                                CardDisconnected();
                                                break;
                                        case "SCARD_W_UNRESPONSIVE_CARD":
                                                Globals.showMessageDialog(parent, 
							Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()), 
							Main.messages.getString("SmartCardNotRespondToResetTitle"), 
							JOptionPane.ERROR_MESSAGE);
                                                return false;
                                        case "SCARD_E_SHARING_VIOLATION":
						setErrorString("Sharing violation: " + ex.getMessage());
						Main.getLogger().error("Sharing violation", ex);
                                                Globals.showMessageDialog(parent, 
							Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()), 
							Main.messages.getString("SmartCardReaderWarning"), 
							JOptionPane.WARNING_MESSAGE);
                                                return false;
                                        default:
						setErrorString("Smart card reader unknown error: " + ex.getMessage());
						Main.getLogger().error("Smart card reader unknown error", ex);
						if(parent != null && parent.isFocusOwner())
                                                    {
							Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                                                    }
                                                else if(term != null)
                                                    {
                                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                                                    }
                                                else
                                                    {
                                                        Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                                                    }
							return false;
				}
			}
                    }
                // The scan runs only when the stored serial is eight bytes long and not equal to
                // the zero array.
                if(!Arrays.equals(Settings.getCompanySerialNumber(), zero) && Settings.getCompanySerialNumber().length == 8)
                    {
                        int i = 0;
                        for (CardTerminal t : terminallist) 
                            {
				try 
                                    {
					// The return value is ignored; the serial read, or null after a failure, is
					// left in the cardnumber field that is compared below.
					ReadCompanyCardSerialNumber(t,message);
				} catch (CardException ex) {
					Close();
					switch (ex.getCause().getMessage())
						{       
							case "SCARD_W_REMOVED_CARD":
                                                        case "Card has been disconnected":
                                                                Main.getLogger().info("No card in the card reader.");
								CardDisconnected();
								break;
							case "SCARD_W_UNRESPONSIVE_CARD":
								Main.getLogger().error("The smart card in the \"{}\" is not responding to a reset.", t.getName());
								setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), t.getName()));
								Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
								break;
							case "SCARD_E_SHARING_VIOLATION":
								Main.getLogger().error("Sharing violation", ex);
								setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), t.getName()));
								Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
								return false;
							default:
								Main.getLogger().error("Smart card reader unknown error", ex);
								setErrorString("Smart card reader unknown error: " + ex.getMessage());
								if(parent != null && parent.isFocusOwner())
                                                                    {
									Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                                                                    }
								else if(term != null)
                                                                    {
									term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                                                                    }
                                                                else
                                                                    {
                                                                        Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                                                                    }
                                                                return false;
						}
				}
				// After a removal exception CardDisconnected has cleared cardnumber, so that
				// reader cannot match.
				if (Arrays.equals( Settings.getCompanySerialNumber(), cardnumber)) 
                                    {
                                        Settings.setSelectedCardReader(i);
					terminal = terminallist.get(i);
					// Reopens the card, which the serial read left disconnected, and returns the
					// result of that connect.
					return ConnectToCard(true,term);				
				}
				// i advances once per reader, in list order, so it stays equal to the index of t
				// in terminallist.
				i++;
			}
			if (message)
				{
					// With message set the user gets a 30 second countdown confirmation; pressing
					// OK starts the whole setup again as a nested call, once per OK.
					int n = Globals.showConfirmDialogCountDown(null,
                                            Globals.Stringformat(Main.messages.getString("PleaseInsertSpecifiedCompanyCard"), Settings.getCompanyCard()),
                                            Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"),
                                            30);				
					  if (n == JOptionPane.OK_OPTION)
                                              {
						return InitSmartCard(message);
                                              }
                                }
                            else if(term != null)
                                    {
                                        // Without prompting, the request to insert the configured
                                        // card goes to the terminal or, with no terminal, to the
                                        // tray.
                                        term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("PleaseInsertSpecifiedCompanyCard"), Settings.getCompanyCard()));
                                    }
                                else
                                    {
                                        Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), Globals.Stringformat(Main.messages.getString("PleaseInsertSpecifiedCompanyCard"), Settings.getCompanyCard()), TrayIcon.MessageType.WARNING);
                                    }
			return false;
                    }
                    
                // With no stored serial, AddCompanyCard chooses a card and stores the selected
                // reader index that is read on the next line.
                if (AddCompanyCard(null))
                    {
                        terminal = terminallist.get(Settings.getSelectedCardReader());
                        return ConnectToCard(true,term);				
                    }
                else return false;
        }

	/**
	 * 0 for T=0 or 1 for T=1, as set by the last successful ConnectToCard.
	 */
	public int getCardProtocol()
	{		
		return CardProtocol;		
	}
	
	/**
	 * Connects to the current reader with no terminal for status messages.
	 */
	public boolean ConnectToCard(boolean Message)    
	{    
        return ConnectToCard(Message, null, null);
    }
    
    /**
     * Connects to the current reader, reporting removal and unknown errors on the given terminal.
     */
    public boolean ConnectToCard(boolean Message, Terminal term)    
	{    
        return ConnectToCard(Message, term, null);
    }
    
    /**
     * Opens cterm, or the current reader when cterm is null, and records the card's protocol;
     * returns false after reporting when the connect fails.
     */
    public boolean ConnectToCard(boolean message, Terminal term, CardTerminal cterm)    
	{    
		    try 
		    {
                // InitSmartCard runs first when no reader setup has happened or there is no reader
                // to use; its failure ends the connect with false.
                if((!ReaderConnected || (cterm == null && terminal == null))  && !InitSmartCard(message,term)) return false;
                if(cterm == null) cterm = terminal;
                // Protocol is "*" until a connect succeeds, then the negotiated name, so
                // reconnects ask for the same protocol.
                card = cterm.connect(Protocol);
				Main.getLogger().info("Connected to card with protocol: " + Protocol);
				// A card that connects clears an earlier error.
				errorString = null;
		    } catch (CardException ex) {
				// The cause's message selects the report; every case except a stopped service
				// falls through to Close and returns false.
				switch (ex.getCause().getMessage())
					{       
						case "SCARD_W_REMOVED_CARD":
                                                case "Card has been disconnected":
                                                        // With message set, the user is asked to insert the
                                                        // card in a 30 second countdown dialog whose answer
                                                        // is not used.
                                                        if(message)
                                                            {
                                                                Globals.showConfirmDialogCountDown(
									parent,
									Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), Settings.getCompanyCard()), 
									Main.messages.getString("SmartCardReaderWarning"), 
									30);
                                                            }
                                                        else if(term != null)
                                                            {
                                                                term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), Settings.getCompanyCard()));
                                                            }
                                                        else
                                                            {
                                                                Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), Settings.getCompanyCard()), TrayIcon.MessageType.WARNING);
                                                            }
							// Clears cardnumber so isCardConnected reports no card until a serial
							// is read again.
							CardDisconnected();
							break;
                                                case "SCARD_W_UNRESPONSIVE_CARD":
							Main.getLogger().error("The smart card in the \"{}\" is not responding to a reset.", cterm.getName());
							setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), cterm.getName()));
							Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
							break;
						case "SCARD_E_SHARING_VIOLATION":
							Main.getLogger().error("Sharing violation", ex);
							setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), cterm.getName()));
							Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
							break;
						case "SCARD_E_SERVICE_STOPPED":
							Main.getLogger().warn("SCARD_E_SERVICE_STOPPED");
							Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderServiceStopped"), TrayIcon.MessageType.ERROR);
                                                        // A stopped service triggers a reflective
                                                        // reinitialization, and its result is returned in
                                                        // place of false without calling Close.
                                                        return InitSmartCard(true, term, true);
						default:
							Main.getLogger().error("Smart card reader unknown error", ex);
							setErrorString("Smart card reader unknown error: " + ex.getMessage());
							if(parent != null && parent.isFocusOwner())
                                                            {
								Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                                                            }
							else if(term != null)
                                                            {
								term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SmartCardReaderUnknownError"));
                                                            }
                                                        else
                                                            {
                                                                Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                                                            }
							break;
					}
				// Close only disconnects when isCardConnected still reports a card.
				Close();
 		    return false;
		    }
		    // A fresh channel replaces the one from any earlier connection.
		    cardchannel = card.getBasicChannel();
                    String protocol = card.getProtocol();
                    // An unknown protocol name is logged and stored as an error, but CardProtocol
                    // and Protocol keep their previous values and the method still returns true.
                    switch(protocol)
                        {
                            case "T=0":
                                CardProtocol = 0;
                                Protocol = "T=0"; // protocol 0
                                Main.getLogger().info("Smart card protocol 0.");
                                break;
                            case "T=1":
                                CardProtocol = 1;
                                Protocol = "T=1"; // protocol 1
                                Main.getLogger().info("Smart card protocol 1.");
                                break;
                            default:
                                Main.getLogger().error("Unknown smart card protocol.");
                                setErrorString("Unknown smart card protocol.");
                        }
		    // Each new connection starts with no inferred protocol, so conversions in
		    // getCommandResponseBytes wait until a command reveals one.
		    DtcoProtocol = -1;
		    return true;
	}

	/**
	 * Looks for company cards in every reader and settles on one: it registers a single unknown
	 * card after asking the user for its number, takes a single known card, or lets the user pick
	 * among known ones; returns false when nothing is chosen.
	 */
	public boolean AddCompanyCard(Component p)
	{
            if(p != null) parent = p;
            // This refresh does not set ReaderConnected, so when it is still false the first read
            // below goes through ConnectToCard, which runs InitSmartCard first.
            if(!UpdateSmartCardReaders(null,false)) 
                {
                    return false;
                }

		byte[] insertcardnumber = null;
		boolean multiplecard = false;
                String s;
		// Cards holds indexes into Main.CompanyCards and reader the matching terminallist index;
		// each reader adds at most one entry, so the reader count is enough room.
		int[] Cards = new int[terminallist.size()];
		int[] reader = new int[terminallist.size()];
		int cardcount = 0;
                int cn;
		int insertIndex = -1;
                if (terminallist.size()>1)   // With several readers each one is checked for a company card
                {    
                    int i = 0;
                    for (CardTerminal t : terminallist) 
                        {
                            try 
                                {
                                    // Cleared before each read so a failed or rejected read leaves
                                    // null instead of the previous reader's serial.
                                    cardnumber = null;
                                    ReadCompanyCardSerialNumber(t, true);
                                }
                            catch (CardException ex)
                                {
                                        // A failing reader is reported and skipped, and the loop
                                        // moves on to the next one.
                                        switch (ex.getCause().getMessage())
                                                {                            
                                                    case "SCARD_W_REMOVED_CARD":
                                                    case "Card has been disconnected":
                                                            Main.getLogger().info("No Card in the card reader");
                                                            CardDisconnected();
                                                            break;
                                                    case "SCARD_W_UNRESPONSIVE_CARD":
                                                            Main.getLogger().error("The smart card in the \"{}\" is not responding to a reset.",t.getName());
                                                            setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"),t.getName()));
                                                            Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
                                                            break;
                                                    case "SCARD_E_SHARING_VIOLATION":
                                                            Main.getLogger().error("Sharing violation", ex);
                                                            setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"),t.getName()));
                                                            Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                                                            break;
                                                    default:
                                                            Main.getLogger().error("Smart card reader unknown error", ex);
                                                            setErrorString("Smart card reader unknown error: " + ex.getMessage());	
                                                            if(parent != null && parent.isFocusOwner())
                                                                {
                                                                    Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);                                                                    
                                                                }
                                                            else
                                                                {
                                                                    Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                                                                }
                                                            break;
                                                        }
                                    Close();
                                }
                            if(cardnumber != null)
                                {
                                    // A serial in the known list is recorded with its reader; the
                                    // first unknown serial is remembered with its reader, and any
                                    // second unknown serial sets multiplecard.
                                    cn = searchCompanyCardSerial(cardnumber);
                                    if(cn > -1)
                                        {
                                            reader[cardcount] = i;
                                            Cards[cardcount++] = cn;
                                        }
                                    else
                                        {
                                            if(insertIndex == -1)
                                            {
                                                insertIndex = i;
                                                insertcardnumber = cardnumber;
                                            }
                                            else multiplecard = true;
                                        }
                                }
                            i++;
                        }
                } 
                else if(terminallist.size() == 1)   		    	
		    {
                        try 
                            { 
                                    // With one reader, terminal is set here, so the current reader
                                    // is the only one.
                                    terminal = terminallist.get(0);
                                    cardnumber = ReadCompanyCardSerialNumber(terminal,true);
				    if (cardnumber != null) 
                                        {
                                            cn = searchCompanyCardSerial(cardnumber);
                                            if (cn > -1)
                                                {	
                                                    reader[cardcount] = 0;
                                                    Cards[cardcount++] = cn;
                                                } 
                                            else 
                                                {
                                                    insertIndex = 0;
							// Copy the number, since cardnumber is cleared when the card is disconnected
                                                    insertcardnumber = new byte[8];
							System.arraycopy( cardnumber, 0, insertcardnumber, 0, cardnumber.length);
                                                }
                                        }
                            } 
                        catch (CardException ex)        
                            {
                                        // Same reporting as the multi-reader loop, but the reader
                                        // name comes from terminal.
                                        switch (ex.getCause().getMessage()) 
                                            {
                                                case "SCARD_W_REMOVED_CARD":
                                                case "Card has been disconnected":
                                                        Main.getLogger().warn("No Card in the card reader");
                                                        CardDisconnected();
                                                        break;
                                                case "SCARD_W_UNRESPONSIVE_CARD":
                                                        Main.getLogger().error("The smart card in the \"{}\" is not responding to a reset.", terminal.getName());
                                                        setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                                                        Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
                                                        break;
                                                case "SCARD_E_SHARING_VIOLATION":
                                                        Main.getLogger().error("Sharing violation", ex);
                                                        setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()));
                                                        Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                                                        break;
                                                default:
                                                        Main.getLogger().error("Smart card reader unknown error", ex);
                                                        setErrorString("Smart card reader unknown error: " + ex.getMessage());
                                                        if(parent != null && parent.isFocusOwner())
                                                            {
                                                                Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                                                            }
                                                        else
                                                            {
                                                                Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                                                            }
                                                        break;
                                                    }
                                    Close();
                            }
                    }
                else return false; //no reader
                // An unknown card is registered only when it is the single unknown one and either
                // a parent was passed or no known card was found; e.g. with p null and one known
                // card elsewhere, the known card wins below.
                if (insertcardnumber != null && !multiplecard && (p != null || cardcount <= 0)) // an unknown company card was found
                    {
                        if (multiplecard)
                        {
                            Globals.showMessageDialog(parent, Main.messages.getString("MultipleCompanyCards"),Main.messages.getString("MultipleCompanyCardsTitle"), JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                        // Asks for the card number until exactly 16 characters are entered; a
                        // 15-character entry shows the length error with 15 and asks again, while
                        // cancel returns false.
                        while (true)
                        {
                            s = Globals.showInputDialog(parent, 
                                        Globals.Stringformat(Main.messages.getString("TakeOutTheSmartCard"), terminallist.get(insertIndex).getName()), 
                                        Main.messages.getString("CardNumber"), JOptionPane.PLAIN_MESSAGE);
                            if (s == null) return false;
                            if(s.length() == 16) break;
                            
                            Globals.showMessageDialog(parent, Globals.Stringformat(Main.messages.getString("CardNumberLenthError"), s.length()),
                                    Main.messages.getString("CardNumberLenthErrorTitle"), JOptionPane.ERROR_MESSAGE);
                        }
                        // The reader holding the new card becomes the saved selection before the
                        // card is registered.
                        Settings.setSelectedCardReader(insertIndex);
			Settings.Save();
                        Globals.showMessageDialog(parent, Main.messages.getString("PutBackTheCard"), Main.messages.getString("PutBackTheCardTitle"), JOptionPane.PLAIN_MESSAGE); 
                        // The new card is built from the serial read earlier and the typed number,
                        // then handed to the main connection.
                        companycard = new CompanyCard(insertcardnumber,s,-1);
                        Main.Mainconnection.AddCompanyCard(companycard, (byte)1); 
                        return true;
                    } 
                else if(cardcount == 1) 
                    {
                        // A single known card is selected without asking: its serial and name go
                        // to Settings, its reader becomes the saved selection, and the choice is
                        // announced in the tray.
                        Settings.setCompanyCard(Main.CompanyCards.get(Cards[0]).getCompanySerialNumber(), Main.CompanyCards.get(Cards[0]).getCompanyCard());
                        Settings.setSelectedCardReader(reader[0]);
                        Settings.Save();
                        companycard = Main.CompanyCards.get(Cards[0]);
                        Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("UsingCompanyCardTitle"), Globals.Stringformat(Main.messages.getString("UsingCompanyCard"), Settings.getCompanyCard()), TrayIcon.MessageType.INFO);
                        return true;
                    }
                else if(cardcount > 0)    // Multiple recognized company card for selection
                {
                    
                    // The selection dialog lists the known card names in reader order, with the
                    // first as default.
                    final String[] option = new String[cardcount];
                    for (int j = 0; j < cardcount; j++)
			{
                        option[j] = Main.CompanyCards.get(Cards[j]).getCompanyCard();
			}
                    String sc = (String) JOptionPane.showInputDialog(parent,
							  Main.messages.getString("PleaseSelectCompanyCard"),
							  Main.messages.getString("SelectCompanyCard"),
							  JOptionPane.PLAIN_MESSAGE,
							  null,
							  option,
							  option[0]);
                    if (sc == null) return false;

                    cn = -1;
                    // The chosen name is mapped back to the first entry with that name, so two
                    // cards with equal names resolve to the earlier reader.
                    for (int i = 0; i < cardcount; i++)
                    {
                        if (Main.CompanyCards.get(Cards[i]).getCompanyCard().equals(sc))
                        {
                            cn = i;
                            break;
                        }
                    }
                    if (cn == -1) return false;
                    Settings.setCompanyCard(Main.CompanyCards.get(Cards[cn]).getCompanySerialNumber(), Main.CompanyCards.get(Cards[cn]).getCompanyCard());
                    Settings.setSelectedCardReader(reader[cn]);
                    Settings.Save();
                    companycard = Main.CompanyCards.get(Cards[cn]);
                    return true;
                } 
                else // no readable card
                {
                    // With no usable card, two unknown cards are refused; otherwise a 30 second
                    // countdown asks for a company card and OK restarts InitSmartCard.
                    if (multiplecard)
                    {
                        Globals.showMessageDialog(parent, Main.messages.getString("MultipleCompanyCards"), Main.messages.getString("MultipleCompanyCardsTitle"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    int n = Globals.showConfirmDialogCountDown(parent, Main.messages.getString("PleaseInsertCompanyCard"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), 30);            				
                    if (n == JOptionPane.OK_OPTION)
                        {
                            return InitSmartCard(true);
                        }
                    return false;
                }
        }
	
	/**
	 * Linear search of Main.CompanyCards by serial content; returns the first matching index, or
	 * -1 for no match, a null list or an empty list.
	 */
	private int searchCompanyCardSerial(byte[] serial) 
    {
		if(Main.CompanyCards == null || Main.CompanyCards.isEmpty()) return -1;
		int i;
		for (i = 0; i < Main.CompanyCards.size(); i++)
		{
                    if (Arrays.equals(Main.CompanyCards.get(i).getCompanySerialNumber(), serial))
			{
                            return i;
			}
		}
		return -1;
	}

	/**
	 * True only when the current reader holds a company card whose serial could be read;
	 * exceptions are logged and give false.
	 */
	public boolean ReadCompanyCardSerialNumber(boolean Message)    
	{
		try 
		{
			return ReadCompanyCardSerialNumber(terminal, Message) != null;
		} catch (CardException ex) {
			Main.getLogger().error((String) null, ex);
			return false;
		}
	}
    
	/**
	 * Connects to term and runs five commands, each checked by AnalyzeCardResponse; any failure
	 * disconnects the card, clears cardnumber and returns null, and only a card whose type byte is
	 * 4 yields its serial.
	 */
	private byte[] ReadCompanyCardSerialNumber(CardTerminal term, boolean Message) throws CardException   
	{
        // A connect failure has already been reported inside ConnectToCard, so only null is
        // returned here.
        if (!ConnectToCard(Message,null,term))
			{
				return null;
			}
                // The step the log calls selecting EF ICC; its response must end in the accepted
                // status pair before the serial can be read.
                byte[] send4 = new byte[]{0x00,(byte)0xA4,0x02,0x0C,0x02,0x00,0x02};          
		byte[] resp = getCommandResponseBytes(cardchannel, send4,Main.getLogger());
                if (!AnalyzeCardResponse(resp))
		{
                    Main.getLogger().error("Select Select EF ICC : {}", Globals.getHexString(resp));
			setErrorString("Select Select EF ICC : {}" + Globals.getHexString(resp));
			CardDisconnected();
			return null;
                }
                // Asks for eight bytes, so a successful response is eight data bytes followed by
                // the two status bytes.
                byte[] send5 = new byte[]{0x00,(byte)0xB0,0x00,0x01,0x08};		
                resp = getCommandResponseBytes(cardchannel, send5,Main.getLogger());
                if (!AnalyzeCardResponse(resp))
		{
                    Main.getLogger().info("Read cardExtendedSerialNumber : {}", Globals.getHexString(resp));
			CardDisconnected();
			return null;
		}
		// Drops the two status bytes, e.g. a 10-byte response leaves an 8-byte serial, the length
		// the stored serial check in InitSmartCard expects.
		cardnumber = new byte[resp.length - 2]; 
                System.arraycopy( resp, 0, cardnumber, 0, resp.length - 2);
                byte[] send1 = new byte[]{0x00,(byte)0xA4,0x04,0x0C,0x06,(byte)0xFF,0x54,0x41,0x43,0x48,0x4F}; // Select Tacho
		resp = getCommandResponseBytes(cardchannel, send1,Main.getLogger());
                if (!AnalyzeCardResponse(resp))
			{
				Main.getLogger().info("Select Tacho : {}", Globals.getHexString(resp));
				CardDisconnected();
				return null;
			}			
                byte[] send2 = new byte[]{0x00,(byte)0xA4,0x02,0x0C,0x02,0x05,0x01}; // Select EF Application Identification	
                resp = getCommandResponseBytes(cardchannel, send2,Main.getLogger());
                if (!AnalyzeCardResponse(resp))
			{
				Main.getLogger().info("Select Application Information : {}", Globals.getHexString(resp));
				CardDisconnected();
				return null;
			}
                // Reads a single byte, which lands in resp[0] ahead of the status bytes and is
                // taken as the card type.
                byte[] send3 = new byte[] {0x00,(byte)0xB0,0x00,0x00,0x01};
                resp = getCommandResponseBytes(cardchannel, send3,Main.getLogger());
                if (!AnalyzeCardResponse(resp))
			{
				Main.getLogger().info("Read typeofCardId : {}", Globals.getHexString(resp));
				CardDisconnected();
				return null;
                        }
                // A type byte outside 0 to 4 leaves cardtype unchanged, and the check below still
                // rejects it.
                switch (resp[0]) 
		{
    		case 0: cardtype = CardType.NoCard; break; 
    		case 1: cardtype = CardType.DriverCard; break; 
    		case 2: cardtype = CardType.WorkshopCard; break; 
    		case 3: cardtype = CardType.ControlCard; break; 
    		case 4: cardtype = CardType.CompanyCard; break; 
    		}
		// Non-company cards are rejected after cardtype is set, so isNotCompanyCard can still
		// report them.
		if (resp[0] != 4)
			{
				Main.getLogger().info("No Company Card : {}", Globals.getHexString(resp));
				CardDisconnected();
				return null;
			}
		// Resets the card but leaves cardnumber set, so isCardConnected keeps reporting the card
		// while it stays in the reader.
		card.disconnect(true);
                return cardnumber;
        }
	
	/**
	 * Reconnects with "*", letting the reader negotiate the protocol again.
	 */
	public boolean RecconnectCard()
	{
		return RecconnectCard("*");
	}
	
	/**
	 * Disconnects with a reset, then connects again requesting the given protocol; a failing
	 * disconnect is reported, closes and returns false without reconnecting.
	 */
	public boolean RecconnectCard(String Protocol)
	{
		try {
			card.disconnect(true);
		} catch (CardException ex) {
			Main.getLogger().error("Smart card reader unknown error", ex);
			setErrorString("Smart card reader unknown error: " + ex.getMessage());
			if(parent != null && parent.isFocusOwner())
                            {
				Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                                
                            }
                        else
                            {
                                Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                            }
			
			Close();
			return false;
		}
		// Stored before connecting because ConnectToCard passes this field to
		// CardTerminal.connect.
		this.Protocol = Protocol;
		return ConnectToCard(false);
	}

	/**
	 * ATR of the currently connected card.
	 */
	public byte[] getATRBytes()
	{
		return getATRBytes(card);
	}

	public byte[] getATRBytes(Card c)
    {
		return c.getATR().getBytes();
	}
    
    /**
     * Sends on the channel of the current card.
     */
    public byte[] getCommandResponseBytes(byte[] apdu,Logger log)
    {
        return getCommandResponseBytes(cardchannel , apdu,log);
    }

    /**
     * Sends Comand and returns the card's raw response, or null when the transmit failed; some
     * commands get a trailing byte appended or dropped, and when DtcoProtocol differs from
     * CardProtocol a command may be held back and answered locally until a following 0xC0 command.
     */
    public byte[] getCommandResponseBytes(CardChannel ch,byte[] Comand,Logger log)
    {
        byte offset = 0;
        // A leading 0x20 byte is not part of the command, so it is skipped when sending, e.g. a
        // 10-byte array starting with 0x20 sends bytes 1 to 9 on the default path.
        if(Comand[0] == 0x20) offset = 1;
        // The case the log calls general authenticate: when its last byte is not zero, a zero byte
        // is appended and the extended copy is sent instead.
        if(Comand[1] == (byte)0x86 && Comand[Comand.length - 1] != 0)
            {
                T0T1Buffer = new byte[Comand.length + 1];
                System.arraycopy( Comand, 0, T0T1Buffer, 0, Comand.length );
                T0T1Buffer[Comand.length] = 0; 
                byte[] Answer = sendCardData(ch,T0T1Buffer,offset,T0T1Buffer.length);
                log.info("Missing 00 from end of general authenticate.");
                log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
                log.info("Received from card :{}", Globals.getHexString(Answer));
                return Answer;
            }
            // The case the log calls a secure messaging select, with P1 0x04 or 0x02 and P2 0x0C:
            // a zero byte is appended when the last byte is non-zero.
            if(CardProtocol != 2 && Comand[0] == 0x0C && Comand[1] == (byte)0xA4 && (Comand[2] == 0x04 || Comand[2] == 0x02) && Comand[3] == 0x0C&& Comand[Comand.length - 1] != 0)
            {
            T0T1Buffer = new byte[Comand.length + 1];
            System.arraycopy( Comand, 0, T0T1Buffer, 0, Comand.length );
            T0T1Buffer[Comand.length] = 0; 
            byte[] Answer = sendCardData(ch,T0T1Buffer,offset,T0T1Buffer.length);
            log.info("Missing 00 from end of secure messaging select");
            log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;
        }
        // The case the log calls a secure messaging update binary, padded with a zero byte in the
        // same way.
        if(CardProtocol != 2 && Comand[0] == 0x0C && Comand[1] == (byte)0xD6 && Comand[Comand.length - 1] != 0)
        {
            T0T1Buffer = new byte[Comand.length + 1];
            System.arraycopy( Comand, 0, T0T1Buffer, 0, Comand.length );
            T0T1Buffer[Comand.length] = 0; 
            byte[] Answer = sendCardData(ch,T0T1Buffer,offset,T0T1Buffer.length);
            log.info("Missing 00 from end of secure messaging update binary");
            log.info("Send to card :{}", Globals.getHexString(T0T1Buffer));
            log.info("Received from card :{}", Globals.getHexString(Answer));
            return Answer;
        }
        
        // Only these shapes take part in protocol inference and conversion; every other command is
        // sent unchanged in the final else branch.
        if(Comand[1] == (byte)0x88 || Comand[1] == (byte)0xC0 || Comand[1] == (byte)0xD6 || Comand[0] == 0x0C) // commands that may need conversion between DTCO and card protocol
            {
                
                if(Comand[0] == 0x00 && Comand[1] == (byte)0x88)
                    {
                        // The length of a class 0x00 0x88 command gives the protocol: 21 bytes
                        // means 0 and 22 bytes means 1.
                        switch (Comand.length) 
                            {
                                case 21:
                                    DtcoProtocol = 0;
                                    break;
                                case 22:
                                    DtcoProtocol = 1;
                                    break;
                                default:
                                    // For any other length, a T=1 card makes DtcoProtocol follow
                                    // the card, so no conversion happens; a T=0 card keeps the
                                    // earlier value.
                                    if(CardProtocol == 1)
                                    {
                                        log.info("Set DTCO prtocol (" + DtcoProtocol + ") to same protocol as card protocol :" + CardProtocol);
                                        DtcoProtocol = CardProtocol;
                                    }
                                    else
                                    {
                                        log.info("DTCO prtocol: " + DtcoProtocol + " Card protocol :" + CardProtocol);
                                    }
                            } 
                    }
                    else if(Comand[0] == 0x0C && Comand[1] == (byte)0xB0)
                    {
                        // Lengths 14, 18, 22 and 26 give protocol 0; each one byte longer, such as
                        // 15 or 27, gives protocol 1.
                        switch (Comand.length) 
                            {
                                case 14:
                                case 18:
                                case 22:
                                case 26:
                                    DtcoProtocol = 0;
                                    break;
                                case 15:
                                case 19:
                                case 23:
                                case 27:
                                    DtcoProtocol = 1;
                                    break;
                                default:
                                    if(CardProtocol == 1)
                                    {
                                        log.info("Set DTCO prtocol (" + DtcoProtocol + ") to same protocol as card protocol :" + CardProtocol);
                                        DtcoProtocol = CardProtocol;
                                    }
                                    else
                                    {
                                        log.info("DTCO prtocol: " + DtcoProtocol + " Card protocol :" + CardProtocol);
                                    }
                            } 
                    }
                    else if(Comand[0] == 0x0C && Comand[1] == (byte)0xD6)
                    {
                        // Byte 6 plus 13 equal to the length means protocol 0, e.g. byte 6 of 5
                        // with an 18-byte command; the same command with 19 bytes gives 1.
                        if((int)Comand[6] + 13 == Comand.length) DtcoProtocol = 0;
                        else DtcoProtocol = 1;
                    }
                // Conversion happens only when an inferred protocol differs from the card's;
                // otherwise the command is sent whole below.
                if(CardProtocol != DtcoProtocol && DtcoProtocol != -1)
                    {
                        if(DtcoProtocol == 0 && CardProtocol == 1)
                        {
                            // A 0xC0 command sends the command buffered by the previous call, or
                            // itself when nothing is buffered, and returns the card's real
                            // response.
                            if(Comand[1] == (byte)0xC0)
                            {
                                byte[] Answer;
                                if (T0T1Buffer == null)
                                    {
                                        Answer = sendCardData(ch, Comand,offset,Comand.length);
                                        log.info("Send on protocol : {} to card : {}",Integer.toString(CardProtocol),Globals.getHexString(Comand));
                                    }
                                else
                                    {
                                        Answer = sendCardData(ch, T0T1Buffer,offset,T0T1Buffer.length);
                                        log.info("Send on protocol : {} to card : {}",Integer.toString(CardProtocol),Globals.getHexString(T0T1Buffer));
                                    }
                                log.info("Received on protocol : {} from card :{}",Integer.toString(DtcoProtocol),Globals.getHexString(Answer)); 
                                return Answer; 
                            }
                            // Other commands are not sent: they are buffered with an extra byte
                            // and answered at once with a two-byte reply starting 0x61, which
                            // leads to the 0xC0 command handled above.
                            T0T1Buffer = new byte[Comand.length + 1];
                            byte[] Answer = new byte[2];
                            System.arraycopy( Comand, 0, T0T1Buffer, 0, Comand.length ); 
                            Answer[0] = 0x61;
                            // The reply's second byte depends on the instruction: 0x80 for 0x88,
                            // byte 7 of the command for 0xB0, 0x0A for 0xD6, and 0 for any other
                            // instruction.
                            if(Comand[1] == (byte)0x88) 
                                {
                                    T0T1Buffer[Comand.length] = (byte)0x80;
                                    Answer[1] = (byte)0x80;
                                }
                            else if(Comand[1] == (byte)0xB0)
                                {
                                    T0T1Buffer[Comand.length] = 0x00;
                                    Answer[1] = Comand[7];
                                }
                            else if(Comand[1] == (byte)0xD6)
                                {
                                    T0T1Buffer[Comand.length] = 0x00;
                                    Answer[1] = 0x0A;
                                }
                            log.info("Send on protocol : {} to card : {}",Integer.toString(CardProtocol),Globals.getHexString(Comand));
                            log.info("Received on protocol : {} from card :{}",Integer.toString(DtcoProtocol),Globals.getHexString(Answer));   
                            return Answer;
                        }
                        else if(DtcoProtocol == 1 && CardProtocol == 0)
                        {
                            byte[] Answer;
                            if(Comand[1] == (byte)0x88 || Comand[1] == (byte)0xB0)
                                {
                                    // For 0x88 and 0xB0 the last byte of the command is dropped
                                    // before sending.
                                    Answer = sendCardData(ch, Comand,offset,Comand.length - 1);
                                    log.info("Send on protocol : {} to card : {}",Integer.toString(CardProtocol),Globals.getHexString(Comand,offset,Comand.length - 1));
                                    if(Answer != null) log.info("Received on protocol : {} from card :{}",Integer.toString(DtcoProtocol),Globals.getHexString(Answer));
                                }
                            else 
                                {
                                    // Any other command needs no conversion and goes to the card
                                    // as it is.
                                    Answer = sendCardData(ch, Comand,offset,Comand.length - offset);
                                    log.info("Send on protocol : {} to card : {}",Integer.toString(CardProtocol),Globals.getHexString(Comand));
                                    if(Answer != null) log.info("Received on protocol : {} from card :{}",Integer.toString(DtcoProtocol),Globals.getHexString(Answer));
                                }
                            // A second-to-last byte of 0x61 marks more data waiting, so the reply
                            // is followed up instead of returned.
                            if(Answer != null && Answer.length >= 2 && Answer[Answer.length - 2] == (byte)0x61)
                            {
                                // Fetch the remaining response with GET RESPONSE
                                Comand[0] = 0;
                                // The GET RESPONSE header overwrites the first five bytes of the
                                // caller's array, so the caller sees those bytes changed after the
                                // call.
                                Comand[1] = (byte)0xC0;
                                Comand[2] = 0;
                                Comand[3] = 0;
                                // The length byte is Answer[1], which for a two-byte reply 61 xx
                                // is xx.
                                Comand[4] = Answer[1];
                                // The new header starts at index 0, so no leading byte is skipped
                                // any more.
                                offset = 0;
                                Answer = sendCardData(ch, Comand,offset,5);
                                log.info("Send on protocol : {} to card : {}",Integer.toString(CardProtocol),Globals.getHexString(Comand,offset,5));
                                if(Answer != null) log.info("Received on protocol : {} from card :{}",Integer.toString(DtcoProtocol),Globals.getHexString(Answer));
                            }
                            return Answer;
                        }
                        else return null;
                    }
            }
        else
            {
                // Commands outside the conversion set go out as given, less a skipped leading
                // byte.
                byte[] Answer = sendCardData(ch, Comand,offset,Comand.length - offset);
                log.info("Send to card :{}", Globals.getHexString(Comand));
                log.info("Received from card :{}", Globals.getHexString(Answer));
                return Answer;
            }
        // Reached when no conversion applies; the whole array is sent starting at offset.
        byte[] Answer = sendCardData(ch, Comand,offset,Comand.length);
        log.info("Send on protocol : {} to card : {}",Integer.toString(CardProtocol),Globals.getHexString(Comand));
        log.info("Received on protocol : {} from card :{}",Integer.toString(DtcoProtocol),Globals.getHexString(Answer));
                return Answer;
        
        }

	/**
	 * Wraps len bytes of apdu from offset into a CommandAPDU and returns the response bytes; every
	 * failure is reported, ends in Close and returns null.
	 */
	private byte[] sendCardData(CardChannel ch, byte[] apdu, int offset, int len)    
	{
		try {
		  ResponseAPDU r = ch.transmit(new CommandAPDU(apdu, offset, len));
		  return r.getBytes();
		} catch (IllegalStateException ex) {
			// Only a disconnected card gets a user message and clears cardnumber; every
			// IllegalStateException is then logged and stored as the error.
			switch (ex.getMessage())
				{       
					case "Card has been disconnected":
						Globals.showMessageDialogCountDown(
								parent,
								"No Smartcard present in the smart card reader.", 
								"Smartcard warning", 
								JOptionPane.WARNING_MESSAGE, 
								60);
						Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), Main.messages.getString("SmartCardRemoved"), TrayIcon.MessageType.WARNING);
						CardDisconnected();
						break;
					default:
						break;
				}
			Main.getLogger().error("Smart card reader unknown error", ex);
			setErrorString("Smart card reader unknown error: " + ex.getMessage());
			Close();
			return null;
		} catch (CardException ex) {
			// A vanished reader also clears ReaderConnected, so the next ConnectToCard reruns
			// InitSmartCard.
			switch (ex.getCause().getMessage())
				{  
                                        case "SCARD_E_NO_READERS_AVAILABLE":
                                           Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), 
							Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), 
                                                        Settings.getCompanyCard()),TrayIcon.MessageType.WARNING);
                                           ReaderDisconnected(); 
                                           break; 
					case "SCARD_W_REMOVED_CARD":
                                        case "Card has been disconnected":
						Globals.showMessageDialogCountDown(
								parent,
								"No Smartcard present in the smart card reader.", 
								"Smartcard warning", 
								JOptionPane.WARNING_MESSAGE, 
								60);
						Globals.DisplayTrayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), Main.messages.getString("SmartCardRemoved"), TrayIcon.MessageType.WARNING);
						CardDisconnected();
						break;
					default:
                                                // A card reset is passed over without any report or
                                                // error string, though the call still closes and
                                                // returns null.
                                                if(ex.getCause().getMessage().equals("SCARD_W_RESET_CARD")) break;
						Main.getLogger().error("Smart card reader unknown error", ex);
						setErrorString("Smart card reader unknown error: " + ex.getMessage());
						if(parent != null && parent.isFocusOwner())
                                                    {
							Globals.showMessageDialogCountDown(
									parent,
									Main.messages.getString("SmartCardReaderUnknownError"), 
									Main.GetName() + Main.messages.getString("SmartCardReaderError"), 
									JOptionPane.ERROR_MESSAGE, 
									60);
                                                    }
                                                else
                                                    {
                                                        Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                                                    }
							break;
				}
			Close();
			return null;
		}
    }
	
	/**
	 * True only when the last two bytes are 0x90 0x00; null is false, and the array must hold at
	 * least the two status bytes.
	 */
	public boolean AnalyzeCardResponse(byte[] resp)
	{
		if (resp == null)
			{
				return false;
			}
		int swstart = resp.length - 2;
		switch (resp[swstart])
		{
			// -112 is the signed value of byte 0x90.
			case -112:                
                                if (resp[swstart + 1] == 0)
				{
					return true;
				}
				return false;			
		}
		return false;
	}
	
	/**
	 * Needs both a reader and a serial read by ReadCompanyCardSerialNumber, then asks the reader
	 * whether a card is present; every failure returns false after its handling.
	 */
	public boolean isCardConnected()
	{
		try {
                    if(terminal == null || cardnumber == null)  // No point trying to find out is card is present if we do not have the reader and the cardnumber
                        {
                            return false;
                        }
                    else return terminal.isCardPresent();
                } 
                catch (CardException ex) 
                    {
                    // Some causes start recovery from inside this check; since Close calls this
                    // method, a failing check during Close can run a full InitSmartCard.
                    switch (ex.getCause().getMessage())
                        { 
                            case "SCARD_W_UNRESPONSIVE_CARD":
                                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                                    Main.getLogger().error(errorString);
                                    break;
                            case "SCARD_E_NO_READERS_AVAILABLE":
                                    Main.getLogger().warn("SCARD_E_NO_READERS_AVAILABLE");
                                    // The readers disappeared, so any half-open card is dropped
                                    // before a silent rescan.
                                    try 
                                          {
                                              if(card != null) card.disconnect(true);
                                              CardDisconnected();
                                          } 
                                        catch (CardException ex2) 
                                          {
                                            Main.getLogger().error((String) null, ex2);
                                         }
                                    // The rescan runs with message false, so it shows no
                                    // insert-card prompts.
                                    InitSmartCard(false);
                                    break;
                            case "SCARD_E_NO_SERVICE":
                                    Main.getLogger().warn("SCARD_E_NO_SERVICE");
                                    CardDisconnected();
                                    // A missing service drops the card and rescans readers
                                    // silently.
                                    InitSmartCard(false);
                                    break;
                            case "SCARD_E_SERVICE_STOPPED":
                                    Main.getLogger().warn("SCARD_E_SERVICE_STOPPED");
                                    Globals.DisplayTrayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderServiceStopped"), TrayIcon.MessageType.ERROR);
                                    // A stopped service is announced and the readers are
                                    // reinitialized through reflection.
                                    InitSmartCard(true, null, true);
                                    break;
                            default:
                                    Main.getLogger().error((String) null, ex);
                                    break;
                        }
		return false;
                }
	}
	/**
	 * Disconnects with a reset when a card was connected and clears cardnumber; disconnect
	 * failures are only logged.
	 */
	private void CardDisconnected()
        {
            try
                {
                    if(card != null) card.disconnect(true);
                }
            catch(CardException ex)
                {
                    Main.getLogger().error("Card disconnect error: ",ex);
                }
            cardnumber = null;
        }
        
        /**
         * True between a successful InitSmartCard and a lost reader.
         */
        public boolean isReaderConnected()
        {
            return ReaderConnected;
        }
        
        /**
         * Clearing the flag makes the next ConnectToCard run InitSmartCard before connecting.
         */
        private void ReaderDisconnected()
        {
            ReaderConnected = false;
            CardDisconnected();
        }
        
	/**
	 * True when the last card read was a company card that no known company card matched.
	 */
	public boolean isUnknownCompanyCard()
	{
		return companycard == null && cardtype == CardType.CompanyCard;
	}
        
	/**
	 * True when a company card was read and matched or registered.
	 */
	public boolean isKnownCompanyCard()
	{
		return companycard != null && cardtype == CardType.CompanyCard;
	}
        
	/**
	 * True for a driver, workshop or control card; false before any type has been read.
	 */
	public boolean isNotCompanyCard()
	{
		return cardtype != null && cardtype != CardType.CompanyCard && cardtype != CardType.NoCard;
	}
        
	/**
	 * True while errorString is set; a successful connect clears it.
	 */
	public boolean hasError()
	{
		return errorString != null;
	}
	
	/**
	 * Disconnects only when isCardConnected reports a card, then requests garbage collection.
	 */
	public void Close()
	{
		if(isCardConnected()) CardDisconnected();
        System.gc();
 	}

	public boolean isWorking()
	{
		return working;
	}

	/**
	 * The first terminal id to call locks the card and notifies the main connection; a call with
	 * the same id while locked does nothing, and a different id is logged without changing the
	 * lock or telling the caller.
	 */
	public void setWorking(String lti)
        {
            if (!working)
			{
				LockedTerminalId = lti;
				working = true;
                                if(Main.Mainconnection != null) Main.Mainconnection.AddCompanyCardChange(this); 
			}
			else
			{
                            // compareTo equal to 0 means the two ids are the same string.
                            if (LockedTerminalId.compareTo(lti) != 0)
                                    {
                                        Main.getLogger().error("Smart Card locked to another terminal.{}. We tried to access it from : {}",LockedTerminalId, lti);
                                    }
			}
        }

	/**
	 * Only the id that holds the lock releases it, and the release is sent to the main connection.
	 */
	public void clearWorking(String lti)
        {
            if (getLockedTerminalId().compareTo(lti) == 0) 
                {
                    working = false;
                    LockedTerminalId = "";
                    if(Main.Mainconnection != null) Main.Mainconnection.AddCompanyCardChange(this); 
                }
        }
	
	/**
	 * Free means a card is present and no terminal holds the lock.
	 */
	public boolean isFree()
	{
		return isCardConnected() && !working;
	}

    public String getErrorString()
	{
            return errorString;
	}
	
	/**
	 * Every error change is pushed to the main connection with this reader as argument.
	 */
	private void setErrorString(String error)
	{
            errorString = error;
            if(Main.Mainconnection != null) Main.Mainconnection.AddCompanyCardChange(this);
        }
	
	public String getLockedTerminalId() 
        {
		return LockedTerminalId;
	}
	
	public CompanyCard getCompanycard() 
	{
        return companycard;
    }
	
	/**
	 * Four flag bytes, each 0 or 1: card present, known company card, unknown company card, other
	 * card type; the two company card flags cannot both be set.
	 */
	public byte[] getSmartCardValues()
	{
		byte[] ret = new byte[]{0,0,0,0};
		if(isCardConnected()) ret[0]++;
		if(isKnownCompanyCard()) ret[1]++;
		if(isUnknownCompanyCard()) ret[2]++;
		if(isNotCompanyCard()) ret[3]++;
		return ret;
	}
	
	
	/**
	 * Builds a 29-byte record: byte 0 is the status, bytes 1 to 4 stay zero, bytes 5 to 12 hold
	 * the serial and bytes 13 to 28 the card number text; 1 + 4 + 8 + 16 = 29.
	 */
	public byte[] getSmartCardChange()
        {	
           	byte[] ret = new byte[29];
		int index = 0;
		// Checks go in priority order: an error or an unknown company card gives 4, another card
		// type 5, a lock 3, a present card 1, else 0.
		if(hasError()) ret[index] = 4;
		else if(isUnknownCompanyCard()) ret[index] = 4;
		else if(isNotCompanyCard()) ret[index] = 5;
		else if (working) ret[index] = 3;
		else if (isCardConnected()) ret[index] = 1;
		else
		ret[index] = 0;
		index++;
		if(companycard != null)
		{
			index += 4;
			// With a known card its serial fills bytes 5 to 12 and the first 16 bytes of its
			// number text fill bytes 13 to 28, so that text must encode to at least 16 bytes.
			System.arraycopy(companycard.getCompanySerialNumber(), 0, ret, index , 8);
			index += 8;
			System.arraycopy(companycard.getCompanyCard().getBytes(), 0, ret, index , 16);
		}else if(cardnumber != null)			
		{
			index += 4;
			// Without a company card, the last serial read fills bytes 5 to 12 and the card number
			// bytes stay zero.
			System.arraycopy(cardnumber, 0, ret, index , 8); 
		}
		return ret;
	}
}
