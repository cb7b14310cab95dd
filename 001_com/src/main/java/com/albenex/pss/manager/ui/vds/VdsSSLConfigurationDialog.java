package com.albenex.pss.manager.ui.vds;

import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.model.vds.VdsKeyStore;
import com.albenex.pss.manager.ui.ErrorBox;
import com.albenex.pss.manager.ui.InputDialog;
import com.albenex.pss.manager.ui.components.InputDialogPanel;
import com.albenex.pss.manager.ui.components.UiButton;
import com.albenex.pss.manager.ui.components.UiDialog;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Dialog for entering the required information for ssl certificates.
 */
public class VdsSSLConfigurationDialog extends InputDialog {
	
	/**
	 * Serialisation UID.
	 */
	private static final long serialVersionUID = 4357733823790382920L;
	
	/**
	 * Default Logger.
	 */
	private static final Log LOG = Log.makeLog();
	
	// Certificate loaded
	private VdsCertificate vdsCertificate;
	
	// Set if a certificate was set on opening of the dialog
	private boolean setOnOpen;
	
	// The certificate keystore
	private KeyStore keyStore;
	
	// Input panel filter for PKCS files.
	private static class PKCS12FileFilter extends FileFilter {
		
		/**
		 * Directories are always accepted so the chooser can still navigate into folders; only
		 * files ending in .p12 or .pfx are offered, matched case-insensitively.
		 */
		@Override
		public boolean accept(File file) {
			
			if (file.isDirectory()) {
				return true;
			}
			
			// Locale.ROOT keeps the lower-casing independent of the default locale, so an
			// upper-case extension still matches under any locale.
			String name = file.getName().toLowerCase(Locale.ROOT);
			return name.endsWith(".p12") || name.endsWith(".pfx");
		}

		@Override
		public String getDescription() {
			
			return "PKCS#12 Files";
		}
	}
	
	/**
	 * Creates a new ssl certificate configuration dialog.
	 * @param inputDialog the input dialog
	 * @param certificate the cerificate loaded from the database.
	 */
	public VdsSSLConfigurationDialog(
			UiDialog inputDialog, 
			VdsCertificate certificate) {
		
		super(inputDialog, "SSL Certificate Configuration", null);
		initialise();
		
		// The width is fixed at 640 while the height stays at whatever minimum the laid-out panels
		// need.
		Dimension size = new Dimension(640, getMinimumSize().height);
		setMinimumSize(size);
		setPreferredSize(size);
		
		// OK stays disabled until a certificate has been loaded successfully.
		okButton.setEnabled(false);
		
		// The stored passphrase bytes are widened to chars as ISO-8859-1, the same charset
		// loadCertificate uses to turn them back into bytes, so the round trip gives the same
		// bytes.
		if (!certificate.isEmpty()) {
			this.setOnOpen = loadCertificate(
					certificate.getCertificate(), 
					ArrayUtil.toCharArray(certificate.getPassphrase(), StandardCharsets.ISO_8859_1));
		} else {
			// Without a stored certificate, setOnOpen keeps its default of false and the dialog
			// starts with the empty certificate.
			this.vdsCertificate = VdsCertificate.EMPTY_CERTIFICATE;
		}
	}
	
	
	/**
	 * The cast assumes the entry under this alias is an X.509 certificate; a missing entry yields
	 * null, which the caller checks.
	 */
	private X509Certificate getX509Certificate(String alias) throws KeyStoreException {
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	/**
	 * Clear and reset dialog box.
	 */
	private void clear() {
		// This drops any loaded certificate even when one was set on opening, so confirming with
		// OK afterwards returns the empty certificate.
		vdsCertificate = VdsCertificate.EMPTY_CERTIFICATE;
		file.setText("");
		passphrase.setText("");
		validityPanel.clear();
		subjectPanel.clear();
		issuerPanel.clear();
		
		clearButton.setEnabled(false);
		// OK stays available after clearing only when a certificate existed on opening, so the
		// user can save its removal; otherwise there is nothing to confirm.
		okButton.setEnabled(setOnOpen);
	}
	
	/**
	 * This opens the PKCS#12 data as a keystore using the passphrase provided.
	 * @param pkcsFile The contents of the PKCS#12 file.
	 * @param passphrase The character array phassphrase.
	 * @return
	 * <code>true</code> if the keystore was created, <code>false</code> otherwise.
	 */
	private boolean createKeyStore(byte[] pkcsFile, char[] passphrase) {

		// check file is ok
		try {
			this.keyStore = VdsKeyStore.createKeyStore(pkcsFile, passphrase);
			return true;
			
		} catch (IOException e) {	
			// A wrong passphrase on a PKCS#12 file surfaces as an IOException, so that case alone
			// gets the passphrase message.
			LOG.error("IOException loading keystore, incorrect passphrase?", e);
			ErrorBox.show(this, "Invalid Passphrase", 
						  "The certificate could not be opened due to an invalid passphrase");
		} catch (KeyStoreException e) {
			LOG.error("PKCS#12 format not supported.", e);
			ErrorBox.show(this, e);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Unknown algorithm used to check keystore integrity.", e);
			ErrorBox.show(this, e);
		} catch (CertificateException e) {
			LOG.error("Unable to load all certificates.", e);
			ErrorBox.show(this, "Error", "Unable to load certificate.");
		}
		
		// Every failure path shows its own error box before falling through to this.
		return false;
	}
	
	
	/**
	 * Looks up the private key that is contained in the keystore.
	 * 
	 * @return the alias of the key or null if there is none.
	 */
	private String findKeyAlias() throws KeyStoreException {
		
		// Exactly one key entry must exist: none returns null and a second one shows an error and
		// also returns null.
		String keyAlias = null;

		// Locate the private key alias (more than one is an error)
		Enumeration<String> it = keyStore.aliases();
		while (it.hasMoreElements()) {
			String alias = it.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				if (keyAlias != null) {
					// The caller shows a second, generic error whenever null comes back, so this
					// case produces two message boxes.
					ErrorBox.show(this, "Multiple private keys not supported");
					return null;
				} else {
					keyAlias = alias;
				}
			}
		}
		
		return keyAlias;
	}

	/**
	 * Loads a certificate from the file contents and uses the password
	 * to try and decrypt it.  Then fills out the certificate panels
	 * @param file the certificate file contents.
	 * @param passphrase a character array wrapping an ISO-8859-1 byte array
	 * @return
	 * <code>true</code> if loading of the certificate was successful and
	 * the panels were populated. <code>false</code> otherwise.
	 */
	private boolean loadCertificate(byte[] file, char[] passphrase) {

		// check passphrase encoding is supported
		if (!StringUtil.isISO8859(new String(passphrase))) {
			// Only ISO-8859-1 passphrases are accepted because the passphrase is stored and
			// restored as ISO-8859-1 bytes, and other characters would not survive that.
			ErrorBox.show(this, "Error", "Only passphrases in ISO-8859-1 encoding are supported.");
			return false;
		}
		
		if (!createKeyStore(file, passphrase)) {
			return false;
		}
		
		try {
			// vdsCertificate is replaced before the key lookup; if a later step fails it keeps
			// this new, unaliased certificate even though false is returned.
			vdsCertificate = new VdsCertificate(
					file, 
					ArrayUtil.toByteArray(passphrase, StandardCharsets.ISO_8859_1),
					"");
			
			String alias = findKeyAlias();
			
			if (alias == null) {
				ErrorBox.show(this, "Error", "Could not find private key");
				return false;
			}
			
			X509Certificate certificate = getX509Certificate(alias);
			
			if (certificate == null) {
				ErrorBox.show(this, "Error", "Unable to retrieve certificate");
				return false;
			}
			
			// The panels are filled before the buttons are enabled, so a name or encoding
			// exception leaves OK and Clear as they were.
			vdsCertificate.setAlias(alias);
			subjectPanel.update(new JcaX509CertificateHolder(certificate).getSubject());
			issuerPanel.update(new JcaX509CertificateHolder(certificate).getIssuer());
			validityPanel.update(new DateTime(certificate.getNotBefore()), new DateTime(certificate.getNotAfter()));
			
			okButton.setEnabled(true);
			clearButton.setEnabled(true);
			
		} catch (InvalidNameException | KeyStoreException | CertificateEncodingException e) {
			ErrorBox.show(this, e);
			return false;
		}
		
	    return true;
	}

	// File path GUI items
	private JTextField file = new JTextField(20);
	private JPasswordField passphrase = new JPasswordField(20);
	private JButton unlock = new JButton("Unlock");
	private JButton clearButton;
	
	/**
	 * Creates a <code>InputDialogPanel</code> containing the configuration fields
	 * used on this dialog (ie PKCS#12 parts)
	 * @return the dialog panel.
	 */
	private InputDialogPanel createConfigurationPanel() {

		InputDialogPanel configurationPanel = 
				new InputDialogPanel(this, null, "Configure");

		// This button handles the PKCS#12 file location
		configurationPanel.addInput("File", file, "Browse...", new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// clear everything out
				clear();
				// Browsing clears the dialog first, so a cancelled selection still leaves it
				// reset.
				String filename = browse("PKCS#12 File", new PKCS12FileFilter(), null, JFileChooser.FILES_ONLY);
				if (!StringUtil.isEmpty(filename)) {
					file.setText(filename);
					enablePassphrase(true);
					okButton.setEnabled(false);
				}
			}
		});
		
		// The unlock button handles the rest
		configurationPanel.addInput("Passphrase", passphrase, unlock, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev) {

				byte[] bytes;
				try {
					// The file is read from disk again on every unlock, using the path currently
					// in the text field.
					bytes = Files.readAllBytes(FileSystems.getDefault().getPath(file.getText()));
					if (loadCertificate(bytes, passphrase.getPassword())) {
						// The passphrase field is locked only after a successful load; after a
						// failure the user can retry with another passphrase.
						enablePassphrase(false);
					}
				} catch (IOException e) {
					LOG.error("Unable to read file: " + file.getText(), e);
					ErrorBox.show(VdsSSLConfigurationDialog.this, "Error", 
							"Could not open '" + file.getText() + "' for reading.");
				}
			}
		});

		// The passphrase stays locked until a file has been chosen.
		enablePassphrase(false);
		return configurationPanel;
	}
	
	/*
	 * Validity data panel
	 */
	private class ValidityPanel extends JPanel {

		private static final long serialVersionUID = -77651566976470854L;
		
	    private final DateTimeFormatter DATETIME_FORMAT  = DateTimeFormat.forPattern("yyyy-MM-dd");

		private JLabel notBefore;
		private JLabel notAfter;
		
		public ValidityPanel() {
			
			super();
			this.notBefore = new JLabel();
			this.notAfter = new JLabel();
			
			setLayout(new FlowLayout());
			setBorder(BorderFactory.createTitledBorder("Validity"));
			add(new JLabel("Valid from "));
			add(notBefore);
			add(new JLabel(" to "));
			add(notAfter);
		}

		public void update(DateTime notBefore, DateTime notAfter) {

			this.notBefore.setText(formatDateTime(notBefore));
			this.notAfter.setText(formatDateTime(notAfter));
		}

		public void clear() {
			notBefore.setText("");
			notAfter.setText("");
		}

		private String formatDateTime(DateTime dateTime) {
			
			return dateTime.toString(DATETIME_FORMAT);
		}
	}
	/**
	 * Field initialisers run after the superclass constructor, so these panels must already exist
	 * before initialise() in the constructor builds the layout that uses them.
	 */
	private ValidityPanel validityPanel = new ValidityPanel();
	
	/**
	 * A panel for displaying the data in a X.509 certificate
	 * subject or issuer field.
	 */
	private class CertificatePanel extends JPanel {
		
		/**
		 * Serialisation UID.
		 */
		private static final long serialVersionUID = 4803065570028630044L;

		/**
		 * The email address field in the X.509 certficate.
		 */
		private JLabel email;
		
		/**
		 * The common name field in the x.509 certificate.
		 */
		private JLabel commonName;
		/**
		 * Organizational unit field in the x.509 certificate.
		 */
		private JLabel organizationalUnit;
		/**
		 * Organization field in the x.509 certificate.
		 */
		private JLabel organization;
		/**
		 * Locality field in the x.509 certificate.
		 */
		private JLabel locality;
		/**
		 * State field in the x.509 certificate.
		 */
		private JLabel state;
		/**
		 * Country field in the x.509 certificate.
		 */
		private JLabel country;

		/**
		 * Creates a new certificate panel. This consists of an {@link InputDialogPanel} 
		 * displaying the fields commonly populated to a x.509 certificate. These include:
		 * 
         * <ul>
         * <li><code>E</code>or {@link BCStyle#EmailAddress}</li>
         * <li><code>CN</code>or {@link BCStyle#CN}</li>
         * <li><code>OU</code>or {@link BCStyle#OU}</li>
         * <li><code>O</code>or {@link BCStyle#O}</li>
         * <li><code>L</code>or {@link BCStyle#L}</li>
         * <li><code>C</code>or {@link BCStyle#C}</li>
         * <li><code>ST</code>or {@link BCStyle#ST}</li>
         * </ul>
         * 
         * @param inputDialog the containing dialog.
         * @param title The title of the panel.
		 */
		public CertificatePanel(UiDialog inputDialog, String title) {
			
			super();
			
			// create panels
			email = new JLabel();
			commonName = new JLabel();
			organizationalUnit = new JLabel();
			organization = new JLabel();
			locality = new JLabel();
			state = new JLabel();
			country = new JLabel();
			
			setLayout(new BorderLayout());
			InputDialogPanel subjectPanel = new InputDialogPanel(inputDialog, null, title);
			subjectPanel.addInfo("Email", email);
			subjectPanel.addInfo("Common Name", commonName);
			subjectPanel.addInfo("Organizational Unit", organizationalUnit);
			subjectPanel.addInfo("Organization", organization);
			subjectPanel.addInfo("Locality", locality);
			subjectPanel.addInfo("State/Province", state);
			subjectPanel.addInfo("Country", country);
			add(subjectPanel, BorderLayout.NORTH);
		}

		/**
		 * Populates the panel fields with the data from the x.509 certificate subject/issuer
		 * field.
		 * @param name the {@link X500Name} extracted from the x.509 certificate.
		 * @throws InvalidNameException If any of the name field calculations 
		 * cannot be created.
		 */
		public void update(X500Name name) throws InvalidNameException {

			email.setText(getString(name, BCStyle.EmailAddress));
			commonName.setText(getString(name, BCStyle.CN));
			organizationalUnit.setText(getString(name, BCStyle.OU));
			organization.setText(getString(name, BCStyle.O));
			locality.setText(getString(name, BCStyle.L));
			state.setText(getString(name, BCStyle.ST));
			country.setText(getString(name, BCStyle.C));
		}

		/**
		 * Resets the certificate subject fields to be empty.
		 */
		public void clear() {
			email.setText("");
			commonName.setText("");
			organizationalUnit.setText("");
			organization.setText("");
			locality.setText("");
			state.setText("");
			country.setText("");
		}
		
		private String getString(X500Name name, ASN1ObjectIdentifier field) {
			// Only the first value of the first matching RDN is shown; extra occurrences of the
			// same attribute are ignored, and a missing attribute gives an empty string.
			RDN[] entries = name.getRDNs(field);
			if (entries.length == 0) {
				return "";
			}
			
			AttributeTypeAndValue first = entries[0].getFirst();
			if (first == null) {
				return "";
			}
			return IETFUtils.valueToString(first.getValue());
		}
	}
	private CertificatePanel subjectPanel = new CertificatePanel(this, "Subject");
	private CertificatePanel issuerPanel = new CertificatePanel(this, "Issuer");


	/*
	 * Passphrase GUI items
	 */
	private void enablePassphrase(boolean enable) {
		unlock.setEnabled(enable);
		passphrase.setEditable(enable);
	}
	
	/*
	 * Certificate data panels
	 */
	private JPanel createCertificatesPanel()
	{
		JPanel certificatesPanel = new JPanel();
		
		certificatesPanel.setLayout(new GridLayout(1,2));
		certificatesPanel.add(subjectPanel);
		certificatesPanel.add(issuerPanel);
		return certificatesPanel;
	}

	@Override
	protected void populateInputPanel(InputDialogPanel panel) throws Exception {
		
		// Configuration panel
		panel.addSubPanel(createConfigurationPanel());
		
		panel.addSubPanel(validityPanel);
		
		panel.addSubPanel(createCertificatesPanel(), true);
	}
	
	@Override
	protected Component getButtonPanel() {
		
		// The superclass call fills buttonPanel, which is then returned with the Clear button
		// added on the left.
		super.getButtonPanel();
		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		clearButton = new UiButton(this, "Clear...");
		clearButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ev) {
				
				// Confirmation is asked only when a certificate existed on opening; a certificate
				// just loaded in this session is cleared without asking.
				if (setOnOpen && JOptionPane.showConfirmDialog(VdsSSLConfigurationDialog.this, 
						"Are you sure you want delete the current certificate?", "Confirm Deletion", 
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					return;
				}
				
				clear();
			}
		});
		clearButton.setEnabled(false);
		
		leftPanel.add(clearButton);
		buttonPanel.add(leftPanel, BorderLayout.WEST);
		return buttonPanel;
	}
	
	/**
	 * Gets the certificate configured in the dialog box.
	 * @return the configured certificate, or the empty certificate
	 * if none is configured.
	 */
	public VdsCertificate getCertificate() {
		return vdsCertificate;
	}

	@Override
	protected void okay() throws Exception {

		close(true);
	}
	
}
