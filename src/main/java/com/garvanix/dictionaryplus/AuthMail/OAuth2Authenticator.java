/*
 * Connects a JavaMail IMAP store that authenticates with an OAuth2 access token over SASL XOAUTH2
 * and returns it already connected; nothing here closes it, so the caller owns it.
 */
package com.garvanix.dictionaryplus.AuthMail;

import com.sun.mail.imap.IMAPStore;

import java.io.PrintStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * Opens Gmail's IMAP store with an OAuth2 token (SASL XOAUTH2). Host, port and protocol are the
 * system properties gmail.imap.host, gmail.imap.port and gmail.imap.protocol, with Gmail's values
 * by default.
 */
public class OAuth2Authenticator {

	public IMAPStore getStore(String email, String oauthToken, PrintStream debugOut, boolean debug) throws MessagingException {
		String protocol = System.getProperty("gmail.imap.protocol", "imaps");
		String host = System.getProperty("gmail.imap.host", "imap.gmail.com");
		// A non-numeric gmail.imap.port value throws NumberFormatException here, before any
		// connection is tried.
		int port = Integer.parseInt(System.getProperty("gmail.imap.port", "993"));

		Properties props = new Properties();
		// The key is built from the protocol, so the default gives mail.imaps.auth.mechanisms, and
		// a changed protocol property still gets the setting.
		props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
		// Every connection's commands are tagged A0, A1, ..., as GmailImporter reads the trace.
		props.put("mail." + protocol + ".reusetagprefix", "true");
		Session session = Session.getInstance(props);
		session.setDebugOut(debugOut);
		session.setDebug(debug);

		IMAPStore store = (IMAPStore) session.getStore(protocol);
		store.connect(host, port, email, oauthToken);
		return store;
	}
}
