/*
 * Collects named input streams and turns them into one download entity. With a non-empty password,
 * every input becomes an encrypted, uncompressed entry in a zip that is written straight to the
 * response. Without a password, the single input stream is returned unchanged. Callers add inputs
 * with addInput or addStringInput and then call build. The zip is written only when the returned
 * StreamingOutput runs, and it reads the inputs in the order they were added.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class DeviceConfigDownloadEntityBuilder
{
    private final String password;
    private final boolean zip;

    private final ArrayList<Input> inputs = new ArrayList<Input>();

    public DeviceConfigDownloadEntityBuilder(String password)
    {
        this.password = password;
        // The mode is fixed here from the password: a null or empty password means passthrough,
        // which allows only one input.
        this.zip = StringUtil.isNotEmpty(password);
    }

    public DeviceConfigDownloadEntityBuilder addInput(String name, HttpUtil.InputStreamWithLength input)
    {
        // Without a password no zip is built, so only a single input can be sent.
        if (!this.zip && !inputs.isEmpty())
            throw new IllegalStateException("Device configuration with multiples inputs requires a password for zip file construction");
        inputs.add(new Input(name, input));
        return this;
    }

    public DeviceConfigDownloadEntityBuilder addStringInput(String name, String input)
    {
        // Encoding to UTF-8 first makes the recorded length a byte count rather than a character
        // count; for example, "é" is one character but two bytes.
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        HttpUtil.InputStreamWithLength inputStreamWithLength =
            new HttpUtil.InputStreamWithLength(new ByteArrayInputStream(bytes), bytes.length);
        addInput(name, inputStreamWithLength);
        return this;
    }

    /**
     * The result is a StreamingOutput in zip mode and an InputStream otherwise, so callers must
     * handle both types.
     */
    public Object build()
    {
        if (inputs.isEmpty())
            throw new IllegalStateException("Cannot construct a device configuration with no inputs");
        if (this.zip)
            return buildZip();
        else
            return buildXml();
    }

    private StreamingOutput buildZip()
    {
        // Nothing is read until the JAX-RS runtime invokes this lambda with the response stream,
        // so each input stream is consumed at that point and can be written only once.
        return outputStream ->
        {
            // Closing the zip stream through try-with-resources is what finishes the archive after
            // the last entry.
            try (ZipOutputStream zos = new ZipOutputStream(outputStream, this.password.toCharArray(), null))
            {
                for (Input input: inputs)
                {
                    // Entries are written one at a time: open the entry, copy its bytes, then
                    // close it before the next one starts.
                    zos.putNextEntry(buildZipParams(input.name, input.input.length()));
                    IoUtil.copyInputStreamToOutputStream(input.input.inputStream(), zos, 4096);
                    zos.closeEntry();
                }
            }
        };
    }

    private static ZipParameters buildZipParams(String name, long length)
    {
        ZipParameters params = new ZipParameters();
        params.setFileNameInZip(name);
        // The declared stream length is recorded as the entry size; with STORE, the stored bytes
        // are the input bytes unchanged.
        params.setEntrySize(length);
        params.setCompressionMethod(CompressionMethod.STORE);

        // Every entry is encrypted with the builder's password using standard zip encryption.
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);

        return params;
    }

    private InputStream buildXml()
    {
        // Only one input can exist in this mode, because addInput rejects a second one when no
        // password was given.
        return inputs.get(0).input.inputStream();
    }

    /**
     * Pairs the entry name with the stream and its declared length.
     */
    private record Input(String name, HttpUtil.InputStreamWithLength input)
    {
    }
}
