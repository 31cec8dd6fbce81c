package pl.solletec.agent.server.pbx;

/**
 * Virtual subscriber number on pbx - represent resource like:
 * transit call, DISA or PIN code.
 * 
 */
public enum VIRTUAL_NUMBER {
    TRANSIT("połączenie tranzytowe"),
    DISA("DISA"),
    INFO("INFOLINIA"),
    OPERATOR("stanowiska operatorskie"),
    DIALLER("DIALER ALARMOWY"),
    CALL_THROUGH("Call Through"),
    PIN("PIN");
    
    private String desc;

    private VIRTUAL_NUMBER(String desc) {
        this.desc = desc;
    }

    /**
     * desc belongs to the single enum constant, so a change is seen by every user of that constant
     * in the JVM.
     */
    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final String getDesc() {
        return desc;
    }
    
    
    
}
