/*
 * Holds one task entry: an enabled flag, type and description, a target given either by id or by
 * path, plus a key, password and server. getTask returns the id or the path depending on the byId
 * flag, while isPopulated requires both to be non-empty. Equality and hashing use the same six
 * fields and leave out key, password and server.
 */
package com.dalteren.intermapper.prefs;

public class IMAutoMateTask {

    private boolean enabled = false;
    private String type;
    private String description = "";
    private boolean byId = true;
    private String id = "";
    private String path = "";
    private String password = "";
    private String server = "Local AutoMate Server";
    private Integer key = null;

    public IMAutoMateTask(Boolean enabledIn, String typeIn, String descIn,
            Boolean byIdIn, String idIn, String pathIn,
            Integer keyIn, String pwIn, String serverIn) {
        enabled = enabledIn;
        type = typeIn;
        description = descIn;
        byId = byIdIn;
        id = idIn;
        path = pathIn;
        key = keyIn;
        password = pwIn;
        server = serverIn;
    }

    /**
     * Shared counter that gives each synthetic task the next key, starting at 0.
     */
    static int syntheticNext = 0;
    public IMAutoMateTask(String idIn,String pathIn)
    {
        // Synthetic tasks are enabled, typed task, described as Synthetic and addressed by id,
        // with empty password and server.
        this( true, "task", "Synthetic", true, idIn, pathIn, syntheticNext++, "", "");
    }

    /**
     * The event text is just the description.
     */
    public final String getEvent() {
        return getDescription();
    }
    public final String getTask() {
        return ((isById()) ? getId() : getPath());
    }

    public final String getPath()
    { return path; }

    public final String getId()
    { return id; }

    public String getDescription() { return description; }

    public Boolean getEnabled() { return enabled; }

    public void setEnabled(Boolean b)
    { enabled = b; }

    public int getKey() { return key; }

    public boolean isById() { return byId; }

    public String getPassword() { return password; }

    public String toString() {
        return "IMAutoMateTask{" + "description=" + description + ", id=" + id + ", path=" + path + '}';
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof IMAutoMateTask)) { return false; }
        IMAutoMateTask that = (IMAutoMateTask)obj;
        return
        enabled==that.enabled && type.equals(that.type) &&
        description.equals(that.description) && byId==that.byId && 
        path.equals(that.path) && id.equals(that.id);
    }

    public int hashCode() {
        return
        ((enabled)?53:37)+type.hashCode()+description.hashCode()+
        ((byId)?53:67)+path.hashCode()+id.hashCode();
    }

    public void setPassword(String pw) {
        password=pw;
    }
    /**
     * Needs both path and id non-empty, whichever one getTask would return.
     */
    public boolean isPopulated() { return path!=null && !path.isEmpty() && id!=null && !id.isEmpty(); }
}
