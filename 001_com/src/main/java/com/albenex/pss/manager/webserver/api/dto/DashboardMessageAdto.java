/*
 * Carries a dashboard message to the API: its id, type, title, text, link and whether the user may
 * hide it. All values are copied from a DashboardMessage.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DashboardMessage;

public class DashboardMessageAdto {
    public Long id;
    public DashboardMessage.DashboardMessageType type;
    public String title;
    public String text;
    public String link;
    public boolean canHide;

    /**
     * Lets frameworks create an empty instance reflectively before filling the public fields.
     */
    @SuppressWarnings("unused")
    protected DashboardMessageAdto() {
    }

    public DashboardMessageAdto(DashboardMessage message) {
        this.id = message.getId();
        this.type = message.getType();
        this.title = message.getTitle();
        this.text = message.getText();
        this.link = message.getLink();
        this.canHide = message.getCanHide();
    }
}
