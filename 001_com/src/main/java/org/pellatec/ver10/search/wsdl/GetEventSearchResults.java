package org.pellatec.ver10.search.wsdl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"searchToken", "minResults", "maxResults", "waitTime"})
@XmlRootElement(name = "GetEventSearchResults")
public class GetEventSearchResults {
    @XmlElement(name = "SearchToken")
    protected String searchToken;

    @XmlElement(name = "MinResults")
    protected Integer minResults;

    @XmlElement(name = "MaxResults")
    protected Integer maxResults;

    @XmlElement(name = "WaitTime")
    protected Duration waitTime;

    public String getSearchToken() {
        return searchToken;
    }

    public void setSearchToken(String value) {
        this.searchToken = value;
    }

    public Integer getMinResults() {
        return minResults;
    }

    public void setMinResults(Integer value) {
        this.minResults = value;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer value) {
        this.maxResults = value;
    }

    public Duration getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(Duration value) {
        this.waitTime = value;
    }
}
