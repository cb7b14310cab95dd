package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditTemplateType;

import java.util.ArrayList;
import java.util.List;

/**
 * An audit template with the arguments to fill it, in order, built up before the entry is
 * logged.
 */
public class AuditTemplateTypeWithArgs {
    private AuditTemplateType templateType;
    /**
     * Final and never null; arguments keep the order they are added in.
     */
    private final List<Object> args = new ArrayList<>();

    public AuditTemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(AuditTemplateType templateType) {
        this.templateType = templateType;
    }

    /**
     * Returns the live list, not a copy; changes through it show in the arguments.
     */
    public List<Object> getArgs() {
        return args;
    }

    public void addArg(Object arg) {
        args.add(arg);
    }
}
