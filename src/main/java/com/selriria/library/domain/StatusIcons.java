/*
 * Wraps a list of StatusIcon objects and renders them as one statusIcons element, with each icon
 * supplying its own XML.
 */
package com.selriria.library.domain;

import java.util.ArrayList;
import java.util.List;

public class StatusIcons {
    private List<StatusIcon> statusIcons = new ArrayList<StatusIcon>();

    public List<StatusIcon> getStatusIcons() {
        return statusIcons;
    }

    public void setStatusIcons(List<StatusIcon> statusIcons) {
        this.statusIcons = statusIcons;
    }

    public String toXML(){
        StringBuilder sb = new StringBuilder();
        // An empty list yields an empty string rather than an empty wrapper element.
        if (this.statusIcons.size() > 0)
        {
            sb.append("<statusIcons>");
            for (StatusIcon statusIcon : this.statusIcons) {
                sb.append(statusIcon.toXML());
            }
            sb.append("</statusIcons>");
        }
        return sb.toString();
    }
}
