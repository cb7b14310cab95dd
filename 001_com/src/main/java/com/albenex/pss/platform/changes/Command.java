/*
 * Describes a command to run on the platform: a command string, optional arguments, files to
 * create, and a sudo flag. When no command string is given, the first file, marked executable, is
 * what gets run, and the description reflects that. Running it requires the modify_platform
 * capability, and applying it dispatches to the visitor's Command overload.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.platform.PlatformCapability;
import com.albenex.pss.platform.PlatformChangeException;
import com.albenex.pss.platform.PlatformChangeVisitor;

import java.util.Collections;
import java.util.Set;

/**
 * Run a command or script on the platform.
 */
public class Command extends PlatformChange {
    /**
     * A file shipped with the command; executable is boxed, so an instance built by the
     * no-argument constructor can hold null until its fields are set.
     */
    public static class File {
        public String name;
        public String content;
        public Boolean executable;
        
        /** For JSON deserialisation */
        protected File() {
        }
        
        public File(String name, String content, boolean executable) {
            assert name!=null;
            assert content!=null;
            this.name = name;
            this.content = content;
            this.executable = executable;
        }
    }
    
    public String   cmd;
    public String[] args;
    public File[]   files;
    public Boolean  sudo;
    
    
    /** Constructor for deserialisation */
    protected Command() {
        // Ok
    }
    
    /**
     * The assertion, checked only when Java assertions are enabled, requires either a command or a
     * non-empty file list whose first file is executable.
     */
    public Command(String cmd, String[] args, File[] files, boolean sudo) {
        super(mkdesc(cmd,files), false);
        assert ((cmd!=null)||((files!=null)&&(files.length>0)&&(files[0].executable)));
        this.cmd   = cmd;
        this.args  = args;
        this.files = files;
        this.sudo  = sudo;
    }
        
    /**
     * Prefers cmd, then the first file's name, without checking the executable flag; for example a
     * null cmd and files [run.sh] give "command: run.sh", and neither gives "<invalid>".
     */
    private static String mkdesc(String cmd, File[] files) {
        if (cmd!=null) {
            return "command: "+cmd;
        }
        if ((files!=null)&&(files.length>0)) {
            // First file is marked as executable - run that
            return "command: "+files[0].name;
        }
        return "<invalid>";
    }
    
    @Override
    public Set<PlatformCapability> getRequiredCapabilities() {
        return Collections.singleton(PlatformCapability.modify_platform);
    }

    @Override
    public void apply(PlatformChangeVisitor visitor) throws PlatformChangeException {
        visitor.apply(this);
    }
}
