/*
 * One recipient entry for a to, cc or bcc list, holding only its mail address.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public class RecipientDto {
    public String mail;

    public RecipientDto() {

    }

    public RecipientDto(String mail) {
        this.mail = mail;
    }
}
