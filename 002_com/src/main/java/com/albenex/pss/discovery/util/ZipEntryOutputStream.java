/*
 * Exposes one zip entry as an output stream: the constructor opens the entry, writes go straight
 * to the zip stream, and flush closes the entry, after which writes throw EOFException.
 * redirectFactory packages this as a ProcessUtils.FilterFactory so output can be captured into a
 * named entry.
 */
package com.albenex.pss.discovery.util;

import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipEntryOutputStream extends FilterOutputStream
{
    private ZipOutputStream zos;
    /**
     * Non-null while the entry is open; flush sets it to null.
     */
    private ZipEntry entry;
    
    public ZipEntryOutputStream(ZipOutputStream zos, String name) throws IOException
    {
        super(zos);
        this.zos = zos;
        this.entry = new ZipEntry(name);
        zos.putNextEntry(entry);
    }
    
    @Override
    public void write(int b) throws IOException
    {
        if(entry==null)
            throw new EOFException("zip entry closed");

        out.write(b);
    }
    
    /**
     * Overridden so arrays reach the zip stream in one call rather than through
     * FilterOutputStream's byte-at-a-time loop.
     */
    @Override
    public void write(byte b[], int off, int len) throws IOException
    {
        if(entry==null)
            throw new EOFException("zip entry closed");

        out.write(b,off,len);
    }
    
    /**
     * Only the first flush closes the entry; later ones are plain flushes. FilterOutputStream's
     * close calls flush and then closes zos itself, so end this entry with flush, not close, when
     * more entries will follow.
     */
    @Override
    public void flush() throws IOException
    {
        super.flush();
        if(entry!=null)
        {
            zos.closeEntry();
            entry = null;
        }
    }

    public static ProcessUtils.FilterFactory redirectFactory(final ZipOutputStream zos,final String name)
    {
        return new ProcessUtils.FilterFactory()
        {
            @Override
            public FilterOutputStream createFilter(OutputStream os) throws IOException
            {
                return new ZipEntryOutputStream(zos,name);
            }
        };
    }

}
