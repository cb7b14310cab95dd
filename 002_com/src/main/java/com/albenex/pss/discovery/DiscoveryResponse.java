package com.albenex.pss.discovery;

import com.albenex.pss.discovery.util.StringUtil;

import org.apache.log4j.Logger;

/**
* DiscoveryResponse
* 
* Class for holding a single discovery response packet
* and parsing its contents.
*
*/
public class DiscoveryResponse
{
	private final static Logger LOG = Log.makeLog ();
	private String source;

	/**
	 * The Device ID value in the recived reply
	 */
	public String did = null;

	/** Factory method
	 *
	 * Recieves a response from discovery and returns a DiscoveryResponse to reflect it
	 */
	public static DiscoveryResponse parse (String reply, String source)
	{
		DiscoveryResponse response = new DiscoveryResponse (reply, source);

		// Ensure that a did was provided
		if (StringUtil.isEmpty(response.did))
		{
			return null; 
		}

		return response;
		
	}

	private DiscoveryResponse (String reply, String source)
	{
		this.source = source;
		parseResponse (reply);
	}

	private void parseResponse (String reply)
	{
		final int length = reply.length ();

		int i = reply.indexOf (',');

		// The DID is everything before the first comma, e.g. "abc,seq=3" gives "abc"; with no
		// comma the whole reply.
		this.did = reply.substring (0, i == -1 ? length : i);

		// If a did was not found then shortcut the return
		if (this.did.length () == 0)
		{
			LOG.warn ("No DID found in discovery reply packet from " + source + " : " + reply);
			return;
		}

		parseKeyValues(reply, length, i);

	}
	
	/**
	 * Parses ",key=value" pairs from i; a value runs to the next comma, so values cannot hold
	 * commas.
	 */
	private void parseKeyValues(String reply, final int length, int i)
	{
		// Parse any remaining key=value pairs
		while (i != -1)
		{
			int j = reply.indexOf ('=', i + 1);
			// A pair with no '=' stops parsing; pairs before it are kept.
			if (j == -1)
			{
				LOG.error ("Invalid post-did data in discovery packet from " + source + " : " + reply);
				break;
			}

			// The key may hold commas, since it runs from the comma to the next '=' however far.
			final String key = reply.substring (i+1, j);

			i = reply.indexOf (',', j + 1);
			final String value = reply.substring (j+1, i == -1 ? length : i);

			boolean recognised = false;

			// Sanitise attributes before attempting to parse them
			if (key.length () > 0 && value.length () > 0)
			{
				// Test each attribute until one matches

				if (key.equals ("bootId") && (this.bootId = parseInt (value)) != null)
					recognised = true;
				else if (key.equals ("seq") && (this.seq = parseInt(value)) != null)
					recognised = true;
				else if (key.equals ("id"))
				{
					this.shortId = value;
					recognised = true;
				}
				else if (key.equals ("hw"))
				{
					this.hardwareRevision = value;
					recognised = true;
				}
				else if (key.equals ("hwIds"))
				{
					this.hwIds = value;
					recognised = true;
				}
				else if (key.equals ("svnUrlTail"))
				{
					this.svnUrlTail = value;
					recognised = true;
				}
				else if (key.equals ("svnRevision"))
				{
					this.svnRevision = value;
					recognised = true;
				}
				else if (key.equals ("mcrVer"))
				{
					this.mcrVer = value;
					recognised = true;
				}
				else if (key.equals("mcrCaps") && (this.mcrCaps = parseInt(value)) != null)
				{
					recognised = true;
				}
				else if (key.equals ("rkFpt"))
				{
					this.resetKeyFingerprint = value;
					recognised = true;
				}
				else if (key.equals ("skFpt"))
				{
					this.shareableKeyFingerprint = value;
					recognised = true;
				}
				else if (key.equals ("skDesc"))
				{
					this.shareableKeyDescription = value;
					recognised = true;
				}
				else if (key.equals ("skCaps"))
				{
					this.shareableKeyCapabilities = value;
					recognised = true;
				}
				else if (key.equals ("bsFpt"))
				{
					this.basestationKeyFingerprint = value;
					recognised = true;
				}
				else if (key.equals ("bsIp"))
				{
					this.basestationIp = value;
					recognised = true;
				}
				else if (key.equals ("bsUuid"))
				{
					this.basestationUuid = value;
					recognised = true;
				}
				else if (key.equals ("bsHost"))
				{
					this.basestationHost = value;
					recognised = true;
				}
				else if (key.equals ("bsUser"))
				{
					this.basestationUser = value;
					recognised = true;
				}
				else if (key.equals ("disconnect") && value.equals ("please"))
				{
					this.requestDisconnect = true;
					recognised = true;
				}
				else if (key.equals ("upgrade") && value.equals ("ready"))
				{
					// Ignore this
					recognised = true;
				}
				else if (key.equals ("upgrade") && value.equals ("busy"))
				{
					// Ignore this
					recognised = true;
				}
				else if (key.equals("usb") && value.equals ("y"))
				{
					this.usbAttached = true;
					recognised = true;
				}
				else if (key.equals("sshPort") && (this.sshPort = parseInt (value)) != null)
				{
					recognised = true;
				}
				else if (key.equals ("httpPort") && (this.httpPort = parseInt (value)) != null)
				{
					recognised = true;
				}
				else if (key.equals ("videoPort") && (this.videoPort = parseInt (value)) != null)
				{
					recognised = true;
				}
				else if (key.equals ("ntpInPort") && (this.ntpInPort = parseInt(value)) != null)
				{
					recognised = true;
				}
				else if (key.equals ("rtspLivePort") && (this.rtspLivePort = parseInt(value)) != null)
				{
					recognised = true;
				}
				else if (key.equals ("rtspLivePath"))
				{
					this.rtspLivePath = value;
					recognised = true;
				}
				else if (key.equals ("rtspLiveVcodec"))
				{
					// Ignore but do not report as unrecognised
					recognised = true;
				}
				else if (key.equals ("netIf"))
				{
					this.netIf = value;
					recognised = true;
				}
				else if (key.equals ("reqn") && (this.reqN = parseLong(value)) != null)
				{
					recognised = true;
				}
				else if (key.equals ("rec"))
				{
					// rec stays null when absent, and any value other than "y" sets false.
					this.rec = value.equals ("y");
					recognised = true;
				}
				else if (key.equals ("serial"))
				{
					this.serialNumber = value;
					recognised = true;
				}
				else if (key.equals ("devagent"))
				{
					this.devAgent = value.equals ("y");
					recognised = true;
				}
			}

			// If this key / value still wasn't recognised then report it
			if ( ! recognised)
				LOG.trace ("Unrecognised key-value ["+ key +"="+ value +"] in post-did data in discovery packet from " + source + " : " + reply);

		} // End of keypair parsing loop

	}
	
	/**
	 * Returns null rather than throwing when the text is not a valid int, e.g. "12a" or too large
	 * a value.
	 */
	private static Integer parseInt (String value)
	{
		try
		{
			return Integer.valueOf (value);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static Long parseLong (String value)
	{
		try
		{
			return Long.valueOf (value);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static boolean areEqual (String first, String second)
	{
		return StringUtil.areEqual (first, second);
	}

	public Integer bootId = null;																				// Boot ID

	public Integer seq = null;																				// Most recent sequence # received

	public String shortId = null;																				// Short ID

	public String hardwareRevision = null;																	// Hardware revision

	public String hwIds = null;																				// Hardware identifiers

	public String svnUrlTail = null;

	public String svnRevision = null;

	public String mcrVer = null;

	public Integer mcrCaps = null;

	// Reset key fingerprint
	public String resetKeyFingerprint = null;

	// Shareable key fingerprint
	public String shareableKeyFingerprint = null;

	// Description of the shareable key
	public String shareableKeyDescription = null;

	// Shareable key capabilities
	public String shareableKeyCapabilities = null;

	// Basestation key fingerprint
	public String basestationKeyFingerprint = null;

	// IP address of the basestation
	public String basestationIp = null;

	// Basestation UUID
	public String basestationUuid = null;

	// Basestation host string
	public String basestationHost = null;

	// Basestation user
	public String basestationUser = null;

	// Is a disconnect being requested by the basestation?
	public boolean requestDisconnect = false;

	// Is USB reported as attached
	public boolean usbAttached = false;

	public Integer sshPort = null;

	public Integer httpPort = null;

	public Integer videoPort = null;

	public Integer ntpInPort = null;

	public Integer rtspLivePort = null;

	public String rtspLivePath = null;

	public String netIf = null;

	public Long reqN = null;																		// discoveryRequestID

	public Boolean rec = null;

	public String serialNumber = null;

	public boolean devAgent = false;

}
