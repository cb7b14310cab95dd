/*
 * Request body for creating a transfer session, built up through setters that fill a sender and
 * the to, cc and bcc recipient lists.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

import java.util.List;

public class TransferSessionCreationOptionsDto {
    public SenderDto sender;
    public RecipientsDto recipients;

    /**
     * Both parts are created here, so the setter and adders never meet a null sender or list.
     */
    public TransferSessionCreationOptionsDto() {
        this.sender = new SenderDto();
        this.recipients = new RecipientsDto();
    }

    public void setSender(String name, String phone) {
        this.sender.name = name;
        this.sender.phone = phone;
    }

    public void addToRecipient(String email) {
        this.recipients.to.add(new RecipientDto(email));
    }

    /**
     * Adds each address in order; duplicates are kept, and a null list throws.
     */
    public void addToRecipients(List<String> recipients) {
        recipients.forEach(this::addToRecipient);
    }

    public void addToCcRecipient(String email) {
        this.recipients.cc.add(new RecipientDto(email));
    }

    public void addToBccRecipient(String email) {
        this.recipients.bcc.add(new RecipientDto(email));
    }
}
