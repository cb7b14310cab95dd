/*
 * Groups recipients into to, cc and bcc lists, each created empty so callers can append without
 * null checks.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

import java.util.ArrayList;
import java.util.List;

public class RecipientsDto {
    public List<RecipientDto> to;
    public List<RecipientDto> cc;
    public List<RecipientDto> bcc;

    public RecipientsDto() {
        this.to = new ArrayList<>();
        this.cc = new ArrayList<>();
        this.bcc = new ArrayList<>();
    }
}
