/*
 * Writes setup values into a fixed-capacity byte buffer for a QR code payload. The constructor
 * writes a start code, callers then append fields in the order the reader expects, and toBytes
 * appends the end code and returns only the bytes written. Strings and byte arrays carry a
 * one-byte length prefix, and ints and shorts use ByteBuffer's default big-endian order.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiSecurity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.util.BufferUtil;

public class AlbenexQRCodeBuilder
{
    /**
     * Total payload capacity, including both codes; writing past 512 bytes makes ByteBuffer throw
     * BufferOverflowException.
     */
    private static final int MAX_SIZE = 512;
    private static final byte ALBENEX_QR_START_CODE = -41;
    private static final byte ALBENEX_QR_END_CODE = 125; // Must be a +ve byte between 100 and 127
    
    private static final int AGENT_FLAG_SSL = 0x01;
    private static final int AGENT_FLAG_USE_BASESTATION_ID = 0x02;
    
    ByteBuffer buffer;
    /**
     * Accumulates across calls, so a second putAgentFlags call keeps the earlier bits and writes
     * the combined byte again.
     */
    byte agentFlags;

    public AlbenexQRCodeBuilder()
    {
        buffer = ByteBuffer.allocate( MAX_SIZE );
        
        //Start with a start code
        buffer.put( ALBENEX_QR_START_CODE );
    }

    public void putAgentFlags( 
            boolean useSsl,
            boolean useBasestationId )
    {
        if( useSsl )
        {
            agentFlags |= AGENT_FLAG_SSL;
        }
        
        if( useBasestationId )
        {
            agentFlags |= AGENT_FLAG_USE_BASESTATION_ID;
        }
        
        // Writes one byte; for example, both options true gives 0x03.
        buffer.put( agentFlags );
    }
    
    public boolean useBasestationId()
    {
        return ( agentFlags & AGENT_FLAG_USE_BASESTATION_ID ) != 0;
    }

    /**
     * When returning a byte array, finish with an end code
     */
    public byte[] toBytes()
    {
        // Call this once, after all fields; flip limits the returned array to the bytes written so
        // far.
        buffer.put( ALBENEX_QR_END_CODE );
        buffer.flip();
        
        return BufferUtil.toArray( buffer );
    }

    public void putInt( int value )
    {
        buffer.putInt( value );
    }

    public void putShort( short value )
    {
        buffer.putShort( value );
    }

    public void putBytes( byte[] value )
            throws IOException
    {
        if( value == null )
        {
            // A null value is encoded as length 0, the same as an empty array.
            buffer.put( (byte) 0 );
        }
        else
        {
            // The length must fit the single prefix byte; 200 bytes are written as (byte) 200,
            // which is stored as 0xC8.
            if( value.length > 255 )
            {
                throw new IOException( "value exceeds 255 byte limit: " + new String( value, StandardCharsets.UTF_8 ) );
            }

            buffer.put( (byte) value.length );
            buffer.put( value );
        }
    }

    public void putString( String value )
            throws IOException
    {
        putBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    public void putWifiAuth( WifiSecurity security, String wifiAuth )
            throws IOException
    {
        if( ( security == WifiSecurity.wpa2_psk ) || ( security == WifiSecurity.wpa_psk ) || ( security == WifiSecurity.wpa2_peap_mschapv2 ) )
        {
            putString( wifiAuth );
        }
        else if( security == WifiSecurity.wep )
        {
            // WEP keys arrive as hex text, so "0A1B2C" becomes three raw bytes.
            putBytes( Hex.decode( wifiAuth ) );
        }
        else
        {
            putBytes( null );
        }
    }

    public void putWifiSecurity( WifiSecurity wifiSecurity )
    {
        // Uses the enum ordinal, so reordering the WifiSecurity constants changes the encoded
        // value.
        buffer.put( (byte) wifiSecurity.ordinal() );
    }
}
