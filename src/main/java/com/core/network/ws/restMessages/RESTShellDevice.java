/*
 * Holds one device record exchanged with a REST service through Gson: most fields carry @Expose
 * with a @SerializedName JSON key, while id, onlineState, deviceLimited and customActionsChecked
 * have no JSON annotation and carry local state. getMachineTypeDrawableResource turns the
 * machineType string into a drawable resource id for display. equals and hashCode both key on
 * serial alone, so two instances with the same serial count as the same device even when every
 * other field differs; realEquals is kept for the superclass comparison. The nested Columns
 * interface names a table and its column names, with the id column taken from BaseColumns.
 */
package com.core.network.ws.restMessages;

import android.provider.BaseColumns;

import com.core.network.ws.messages.AbstractMessage;
import com.bradatia.shell.core.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RESTShellDevice extends AbstractMessage {

    /**
     * Known machineType values; every one except MACHINE_OTHER has its own branch in
     * getMachineTypeDrawableResource, so "other" gets the default image.
     */
    public static final String MACHINE_RPI_0 = "rpi_0";
    public static final String MACHINE_RPI_1A = "rpi_1a";
    public static final String MACHINE_RPI_1A_PLUS = "rpi_1a_plus";
    public static final String MACHINE_RPI_1B = "rpi_1b";
    public static final String MACHINE_RPI_1B_PLUS = "rpi_1b_plus";
    public static final String MACHINE_RPI_2B = "rpi_2b";
    public static final String MACHINE_RPI_3B = "rpi_3b";
    public static final String MACHINE_RPI_CM = "rpi_cm";
    public static final String MACHINE_OTHER = "other";

    /**
     * Values for onlineState; these are static but not final, so any code can reassign them, and
     * onlineState copies DEVICE_ONLINE_STATE_UNKNOWN (0) when the object is built.
     */
    public static int DEVICE_ONLINE_STATE_UNKNOWN = 0;
    public static int DEVICE_ONLINE_STATE_OFFLINE = 1;
    public static int DEVICE_ONLINE_STATE_ONLINE = 2;

    /**
     * Local key with no JSON annotation; stays null until setId is called.
     */
    private Long id;

    /**
     * Each test calls equals on the constant rather than on machineType, so a null machineType
     * falls through instead of throwing; for example "rpi_3b" gives R.drawable.rpi_3b, while null,
     * "other" or "rpi_4" all reach the final return.
     */
    public Integer getMachineTypeDrawableResource(){
        if (MACHINE_RPI_0.equals(machineType)){
            return R.drawable.rpi_0;
        }
        else if (MACHINE_RPI_1A.equals(machineType)){
            return R.drawable.rpi_1a;
        }
        else if (MACHINE_RPI_1A_PLUS.equals(machineType)){
            return R.drawable.rpi_1a_plus;
        }
        else if (MACHINE_RPI_1B.equals(machineType)){
            return R.drawable.rpi_1b;
        }
        else if (MACHINE_RPI_1B_PLUS.equals(machineType)){
            return R.drawable.rpi_1b_plus;
        }
        else if (MACHINE_RPI_2B.equals(machineType)){
            return R.drawable.rpi_2b;
        }
        else if (MACHINE_RPI_3B.equals(machineType)){
            return R.drawable.rpi_3b;
        }
        else if (MACHINE_RPI_CM.equals(machineType)){
            return R.drawable.rpi_cm;
        }
        // Fallback for unmatched, unknown or null types; it reuses the rpi_1a image, so callers
        // cannot tell an unknown type from a real 1A by the image alone.
        return R.drawable.rpi_1a;
    }

    /**
     * Primitive boolean, so it reads false both when the server sends false and when the key is
     * missing.
     */
    @Expose
    @SerializedName("diagnostics_permitted")
    private boolean diagnosticsPermitted;

    public boolean isDiagnosticsPermitted() {
        return diagnosticsPermitted;
    }

    public void setDiagnosticsPermitted(boolean diagnosticsPermitted) {
        this.diagnosticsPermitted = diagnosticsPermitted;
    }

    /**
     * Can be null when the response has no "tags" key; callers must check before iterating.
     */
    @Expose
    @SerializedName("tags")
    private List<DeviceTag> tags;

    public List<DeviceTag> getTags() {
        return tags;
    }

    public void setTags(List<DeviceTag> tags) {
        this.tags = tags;
    }

    @Expose
    @SerializedName("serial")
    private String serial;

    @Expose
    @SerializedName("agent_version")
    private String agentVersion;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * Kept as the raw string from the server; nothing in this class parses it into a time value.
     */
    @Expose
    @SerializedName("created_time")
    private String createdTimeString;

    /**
     * The numeric size fields are boxed Doubles, so a missing key leaves null, and unboxing
     * without a check would throw.
     */
    @Expose
    @SerializedName("disk_capacity")
    private Double diskCapacity;

    @Expose
    @SerializedName("disk_used")
    private Double diskUsed;

    @Expose
    @SerializedName("machine_type")
    private String machineType;

    @Expose
    @SerializedName("machine_type_display")
    private String machineTypeDisplay;

    @Expose
    @SerializedName("machine_type_short_display")
    private String machineTypeShortDisplay;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Boxed tri-state flag from the server (true, false or null), separate from the local int
     * onlineState.
     */
    @Expose
    @SerializedName("online")
    private Boolean online;

    @Expose
    @SerializedName("operating_system")
    private String operatingSystem;

    @Expose
    @SerializedName("ports_url")
    private String portsUrl;

    @Expose
    @SerializedName("processor_speed")
    private Double processorSpeed;

    @Expose
    @SerializedName("ram_capacity")
    private Double ramCapacity;

    @Expose
    @SerializedName("reboot_url")
    private String rebootUrl;

    @Expose
    @SerializedName("uname")
    private String uname;

    @Expose
    @SerializedName("url")
    private String url;

    /**
     * Primitive boolean, so a missing key reads as false.
     */
    @Expose
    @SerializedName("wormhole_enabled")
    private boolean wormholeEnabled;

    public boolean isWormholeEnabled() {
        return wormholeEnabled;
    }

    public void setWormholeEnabled(boolean wormholeEnabled) {
        this.wormholeEnabled = wormholeEnabled;
    }

    @Expose
    @SerializedName("wormhole_slug")
    private String wormholeSlug;

    public String getWormholeSlug() {
        return wormholeSlug;
    }

    public void setWormholeSlug(String wormholeSlug) {
        this.wormholeSlug = wormholeSlug;
    }

    @Expose
    @SerializedName("machine_revision")
    private String machineRevision;

    @Expose
    @SerializedName("machine_model")
    private String machineModel;

    @Expose
    @SerializedName("machine_processor")
    private String machineProcessor;

    @Expose
    @SerializedName("machine_manufacturer")
    private String machineManufacturer;

    @Expose
    @SerializedName("machine_ram")
    private String machineRam;

    /**
     * The JSON key is "upgrade", while the column name in Columns is "upgrade_agent", so the two
     * mappings must be edited separately.
     */
    @Expose
    @SerializedName("upgrade")
    private String upgradeAgent;

    @Expose
    @SerializedName("tools_permitted")
    private boolean toolsPermitted;

    public String getUpgradeAgent() {
        return upgradeAgent;
    }

    public void setUpgradeAgent(String upgradeAgent) {
        this.upgradeAgent = upgradeAgent;
    }

    public boolean isToolsPermitted() {
        return toolsPermitted;
    }

    public void setToolsPermitted(boolean toolsPermitted) {
        this.toolsPermitted = toolsPermitted;
    }

    /**
     * Local online status using the DEVICE_ONLINE_STATE_* values; it is never derived from the
     * server's Boolean online in this class.
     */
    private int onlineState = DEVICE_ONLINE_STATE_UNKNOWN;

    /**
     * Local flag with no JSON annotation; it has a column of its own in Columns (FIELD_LIMITED).
     */
    private boolean deviceLimited;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getMachineTypeShortDisplay() {
        return machineTypeShortDisplay;
    }

    public void setMachineTypeShortDisplay(String machineTypeShortDisplay) {
        this.machineTypeShortDisplay = machineTypeShortDisplay;
    }

    /**
     * Local flag with no JSON annotation and no column in Columns.
     */
    private boolean customActionsChecked;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Equality rests on serial alone. A null or non-device argument gives false. The argument's
     * serial is dereferenced, so it must be non-null, while a null serial on this instance simply
     * yields false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RESTShellDevice) {
            return ((RESTShellDevice) o).getSerial().equals(serial);
        }
        return false;
    }

    /**
     * Hashes serial alone, matching equals, so two devices with the same serial land in the same
     * hash bucket; a null serial hashes to 0.
     */
    @Override
    public int hashCode() {
        return serial != null ? serial.hashCode() : 0;
    }

    /**
     * Delegates to the superclass equals, bypassing the serial-only comparison above, for callers
     * that need the other notion of equality.
     */
    public boolean realEquals(Object o){
        return super.equals(o);
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedTimeString() {
        return createdTimeString;
    }

    public Double getDiskCapacity() {
        return diskCapacity;
    }

    public Double getDiskUsed() {
        return diskUsed;
    }

    public String getMachineType() {
        return machineType;
    }

    public String getMachineTypeDisplay() {
        return machineTypeDisplay;
    }

    public String getName() {
        return name;
    }

    /**
     * May return null when the server omitted "online".
     */
    public Boolean getOnline() {
        return online;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getPortsUrl() {
        return portsUrl;
    }

    public Double getProcessorSpeed() {
        return processorSpeed;
    }

    public Double getRamCapacity() {
        return ramCapacity;
    }

    public String getRebootUrl() {
        return rebootUrl;
    }

    public String getUname() {
        return uname;
    }

    public String getUrl() {
        return url;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreatedTimeString(String createdTimeString) {
        this.createdTimeString = createdTimeString;
    }

    public void setDiskCapacity(Double diskCapacity) {
        this.diskCapacity = diskCapacity;
    }

    public void setDiskUsed(Double diskUsed) {
        this.diskUsed = diskUsed;
    }

    public void setMachineType(String machineType) {
        this.machineType = machineType;
    }

    public void setMachineTypeDisplay(String machineTypeDisplay) {
        this.machineTypeDisplay = machineTypeDisplay;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public void setPortsUrl(String portsUrl) {
        this.portsUrl = portsUrl;
    }

    public void setProcessorSpeed(Double processorSpeed) {
        this.processorSpeed = processorSpeed;
    }

    public void setRamCapacity(Double ramCapacity) {
        this.ramCapacity = ramCapacity;
    }

    public void setRebootUrl(String rebootUrl) {
        this.rebootUrl = rebootUrl;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns one of the DEVICE_ONLINE_STATE_* values unless a caller stored something else, since
     * setOnlineState does not check its argument.
     */
    public int getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(int onlineState) {
        this.onlineState = onlineState;
    }

    public String getMachineRevision() {
        return machineRevision;
    }

    public void setMachineRevision(String machineRevision) {
        this.machineRevision = machineRevision;
    }

    public String getMachineModel() {
        return machineModel;
    }

    public void setMachineModel(String machineModel) {
        this.machineModel = machineModel;
    }

    public String getMachineProcessor() {
        return machineProcessor;
    }

    public void setMachineProcessor(String machineProcessor) {
        this.machineProcessor = machineProcessor;
    }

    public String getMachineManufacturer() {
        return machineManufacturer;
    }

    public void setMachineManufacturer(String machineManufacturer) {
        this.machineManufacturer = machineManufacturer;
    }

    public String getMachineRam() {
        return machineRam;
    }

    public void setMachineRam(String machineRam) {
        this.machineRam = machineRam;
    }

    public boolean isDeviceLimited() {
        return deviceLimited;
    }

    public void setDeviceLimited(boolean deviceLimited) {
        this.deviceLimited = deviceLimited;
    }

    public boolean isCustomActionsChecked() {
        return customActionsChecked;
    }

    public void setCustomActionsChecked(boolean customActionsChecked) {
        this.customActionsChecked = customActionsChecked;
    }

    /**
     * Table and column names for storing devices locally; FIELD_ID reuses BaseColumns._ID, and
     * most other names equal the JSON keys, except online_state, tags_string, device_limited and
     * upgrade_agent.
     */
    public interface Columns {
        String TABLE = "rest_shell_device";

        String FIELD_ID = BaseColumns._ID;
        String FIELD_ONLINE_STATE = "online_state";

        String FIELD_AGENT_VERSION = "agent_version";
        String FIELD_DESCRIPTION = "description";
        String FIELD_CREATED_TIME = "created_time";
        String FIELD_DIAGNOSTICS_PERMITTED = "diagnostics_permitted";
        String FIELD_DISK_CAPACITY = "disk_capacity";
        String FIELD_DISK_USED = "disk_used";
        String FIELD_MACHINE_TYPE = "machine_type";
        String FIELD_MACHINE_TYPE_DISPLAY = "machine_type_display";
        String FIELD_MACHINE_TYPE_SHORT_DISPLAY = "machine_type_short_display";
        String FIELD_NAME = "name";
        String FIELD_ONLINE = "online";
        String FIELD_OPERATING_SYSTEM = "operating_system";
        String FIELD_PORTS_URL = "ports_url";
        String FIELD_PROCESSOR_SPEED = "processor_speed";
        String FIELD_RAM_CAPACITY = "ram_capacity";
        String FIELD_REBOOT_URL = "reboot_url";
        String FIELD_UNAME = "uname";
        String FIELD_URL = "url";

        String FIELD_MACHINE_REVISION = "machine_revision";
        String FIELD_MACHINE_MODEL = "machine_model";
        String FIELD_MACHINE_PROCESSOR = "machine_processor";
        String FIELD_MACHINE_MANUFACTURER = "machine_manufacturer";
        String FIELD_MACHINE_RAM = "machine_ram";
        /**
         * One text column for tags, whereas the object holds a List of DeviceTag; no conversion
         * between the two appears in this class.
         */
        String FIELD_TAGS_STRING = "tags_string";
        String FIELD_WORMHOLE_SLUG = "wormhole_slug";
        String FIELD_LIMITED = "device_limited";
        String FIELD_SERIAL = "serial";
        String FIELD_WORMHOLE_ENABLED = "wormhole_enabled";
        String FIELD_UPGRADE_AGENT = "upgrade_agent";
        String FIELD_TOOLS_PERMITTED = "tools_permitted";
    }

}
