package com.core.network.ws.restMessages;

import com.core.network.ws.messages.AbstractMessage;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top-level search response read through Gson. It combines two RESTShellDevice lists, devices and
 * limitedDevices, with a Long index, the DeviceTag list, a nested SearchCounts object and a list
 * of SearchFilter entries. Each field is null when its key is missing, so callers must check
 * before using it.
 */
public class SearchResult extends AbstractMessage {

    @Expose
    @SerializedName("devices")
    private List<RESTShellDevice> devices;

    public List<RESTShellDevice> getDevices() {
        return devices;
    }

    /**
     * Uses the same RESTShellDevice type as devices; this class never sets deviceLimited on these
     * entries.
     */
    @Expose
    @SerializedName("limited_devices")
    private List<RESTShellDevice> limitedDevices;

    public List<RESTShellDevice> getLimitedDevices() {
        return limitedDevices;
    }

    @Expose
    @SerializedName("index")
    private Long index;

    public Long getIndex() {
        return index;
    }

    @Expose
    @SerializedName("tags")
    private List<DeviceTag> tags;

    public List<DeviceTag> getTags() {
        return tags;
    }

    /**
     * Parsed into a nested SearchCounts object; null when the response lacks "counts".
     */
    @Expose
    @SerializedName("counts")
    private SearchCounts counts;

    public SearchCounts getCounts() {
        return counts;
    }

    @Expose
    @SerializedName("filters")
    private List<SearchFilter> filters;

    public List<SearchFilter> getFilters() {
        return filters;
    }
}
