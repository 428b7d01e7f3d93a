/*
 * Runs a presence tracker on a JXTA peer network reached through a proxy URL. It connects, listens
 * on a propagate pipe, and then loops on incoming chat-style messages. Ordinary messages refresh
 * the last-seen time of their sender, but only if that name is already tracked. Text ending in
 * "?", "+" or "-" queries, adds or removes a name in a shared in-memory table, and the reply is
 * broadcast on the same pipe; text ending in "xxx" ends the loop. init must run before
 * processMessages, because both rely on the peerNetwork field that init sets.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import net.jxta.j2me.Element;
import net.jxta.j2me.Message;
import net.jxta.j2me.PeerNetwork;

public class DDJFinder {
    private static final String serviceName = "ddj.simple.presence";
    private static final String IP2P_PIPE_ID = "urn:jxta:uuid-59616261646162614E50472050325033D1D1D1D1D1D1D1D1D1D1D1D1D1D1D1D104";
    private static final String IP2P_GROUP_NAME = "IP2PGRP";
    private static final String IP2P_PIPE_NAME = "JxtaTalkUserName.IP2PGRP";

    private String proxyURL = "http://localhost:9700";
    /**
     * Maps a user name to either the " never " placeholder or the Date of that user's last
     * non-command message; keys are added only by "+" commands.
     */
    private Hashtable presenceDB = new Hashtable(200);
    private PeerNetwork peerNetwork = null;

    public static void main( String args[] ) {
	// Exactly one argument, the proxy URL, is required; it replaces the default proxyURL value.
	if (args.length != 1) {
	    System.err.println("Usage: DDJFinder proxyServerURL");
	    System.exit(1);
	}

	DDJFinder peerFinder = new DDJFinder(args[0]);
	peerFinder.init();
	peerFinder.processMessages();
    }

    public DDJFinder(String proxyServerURL) {
	proxyURL = proxyServerURL;
    }


    public void init() {
	try {
	    System.err.println("Creating peer network...");
	    peerNetwork = PeerNetwork.createInstance(serviceName);
	    System.err.println("Connecting to " + proxyURL );
	    peerNetwork.connect(proxyURL, null);
	} catch (Exception e) {
	    System.err.println("Problem connecting to JXTA network...");
	    e.printStackTrace();
	    System.exit(1);
	}
    }

    public void processMessages() {
	try {
	    System.err.println("Listening to pipe " + IP2P_PIPE_ID);
	    peerNetwork.listen(serviceName, IP2P_PIPE_ID, 
	      "JxtaPropagate");
	    System.err.println("Ready.");
	    while (true) {
	      Message curMsg = pollForMsg();
	      // Commands are checked first, so a command message never refreshes its sender's
	      // timestamp.
	      if (!isCommand(curMsg)) {
	        logSender(curMsg);
	      }
	      else {
		// Termination is tested before processCmd, so "xxx" never reaches it and no reply is sent
		// for it.
		if (isTerminate(curMsg)) {
		  break;
		}
		String resMsg = processCmd(curMsg);
	        sendMessage(peerNetwork, resMsg, serviceName);
	      }
	    }
	} catch (Exception e) {
	    System.err.println("Error during message processing");
	    e.printStackTrace();
	    System.exit(1);
	}
    }

    public Message pollForMsg() {
	Message polledMessage = null;
	try {
		do  {
			// poll(0) is retried until it returns a message, so this call does not return without
			// one.
			polledMessage = peerNetwork.poll(0);
		} while (polledMessage == null);
	} catch (Exception e) {
		System.err.println("Error while polling for message.");
		e.printStackTrace();
		System.exit(1);
	}

	return polledMessage;
    }

    // Commands: "name?" query, "name+" track, "name-" untrack, "...xxx" terminate
    public boolean isCommand(Message msg) {
        // Only the first JxtaTalkSenderMessage element decides the result; a message without that
        // element is not a command.
        for (int i = 0; i < msg.getElementCount(); i++) {
            Element e = msg.getElement(i);
            if (e.getName().equals("JxtaTalkSenderMessage")) {
		String str = new String(e.getData());
		if (str.endsWith("?") || str.endsWith("+") || 
		  str.endsWith("-") || str.endsWith("xxx")) {
		  return true;
		}
		else {
		  return false;
		}
            }
	}
	return false;
    }

    public boolean isTerminate(Message msg) {
        for (int i = 0; i < msg.getElementCount(); i++) {
            Element e = msg.getElement(i);
            if (e.getName().equals("JxtaTalkSenderMessage")) {
                String str = new String(e.getData());
		if (str.endsWith("xxx")) {
		  return true;
		}
                else return false;
            }
        }
	return false;
    }

    public String processCmd(Message msg) {
        for (int i = 0; i < msg.getElementCount(); i++) {
            Element e = msg.getElement(i);
            if (e.getName().equals("JxtaTalkSenderMessage")) {
		String cmdStr = new String(e.getData());
		// Drops the one-character suffix, for example "alice+" becomes "alice".
		String userPart = cmdStr.substring(0, cmdStr.length() - 1);
		if (cmdStr.endsWith("?")) {
		  if (presenceDB.containsKey(userPart)) {
		    // value is a Date once seen, or the " never " placeholder
		    return (userPart + " was last seen at " + 
		      presenceDB.get(userPart).toString());
		  }
		  else {
		    return ("Sorry " + userPart + " is not tracked.");
		  }
		}
		else if (cmdStr.endsWith("+")) {
		  if (presenceDB.containsKey(userPart)) {
		    return (userPart + " is already being tracked");
		  }
		  else {
		    presenceDB.put(userPart, " never ");
		    return (userPart + " is now tracked");
		  }
		}
		else if (cmdStr.endsWith("-")) {
		  if (presenceDB.containsKey(userPart)) {
		    presenceDB.remove(userPart);
		    System.gc();
		    return (userPart + " is no longer tracked");
		  }
		  else {
		    return (userPart + " is not currently tracked");
		  }
		}
            }
	}
	// Returned when there is no text element or no recognised suffix; the caller still broadcasts
	// this empty reply.
	return "";
    }

    public void logSender(Message msg) {
	for (int i = 0; i < msg.getElementCount(); i++) {
	  Element e = msg.getElement(i);
	  // The sender name must match a tracked key exactly, and only the first sender element is
	  // checked.
	  if (e.getName().equals("JxtaTalkSenderName")) {
	    String senderName = new String(e.getData());
	    if (presenceDB.containsKey(senderName)) {
	      // Untracked senders are ignored, so ordinary traffic never adds keys to the table.
	      presenceDB.put(senderName, new Date());
	    }
	    break;
	  }
	}
    }

    private static void sendMessage(PeerNetwork peerNetwork, 
      String message, String senderName) 
	throws IOException {
        // Each reply carries three elements: the sender name (serviceName here), the reply text,
        // and the fixed group name "NetPeerGroup".
        Element[] elements = new Element[3];

	elements[0] =
            new Element("JxtaTalkSenderName",
                        senderName.getBytes(),
                        null,
                        null);

       	elements[1] =
            new Element("JxtaTalkSenderMessage",
                        message.getBytes(),
                        null,
                        null);

	elements[2] = 
	    new Element("GrpName", 
			"NetPeerGroup".getBytes(),
			null,
			null);

       	Message msg = new Message(elements);

	// Sends on the same pipe ID that processMessages listens on.
	peerNetwork.send(IP2P_PIPE_NAME, IP2P_PIPE_ID, 
	  "JxtaPropagate", msg);
    }

}
