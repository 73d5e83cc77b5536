/*
 * Serializable holder of strings and ints with plain getters and setters and no logic of its own.
 * The constructor sets sensorValueType and triggerDuration to "-1" and thanType and sensorType to
 * -1, so these start with a marker value rather than null or 0. All other string fields start null
 * and the other int fields start at 0. No serialVersionUID is declared, so Java computes one from
 * the class shape, and adding or removing fields makes earlier serialized instances fail to
 * deserialize.
 */
package cn.com.telnetor.entity;

import java.io.Serializable;

public class DeviceMind implements Serializable {

    private String mindId;
    private String mindName;
    private String sensorDeviceId;
    private String sensorValueType;
    /**
     * The greater-than and less-than values are stored as raw strings; nothing here parses them or
     * checks that one is below the other.
     */
    private String sensorValueGThan;
    private String sensorValueLThan;
    private String triggerDeviceId;
    private String triggerSwitch;
    private String triggerDuration;
    private String sensorDeviceName;
    private String triggerDeviceName;
    private String memo;
    /**
     * These image fields are plain ints that default to 0 until set.
     */
    private int triggerImage;
    private int conditionImage;
    private String triggerTypeName;
    private String typeName;
    private String unit;
    /**
     * The field initializer already sets -1, and the constructor sets it to -1 again, so both
     * paths give the same starting value.
     */
    private int sensorType = -1;

    private int thanType = -1;

    /**
     * Only four fields get an explicit starting value here; callers checking for "not set" must
     * test "-1" or -1 for those four, and null or 0 for the rest.
     */
    public DeviceMind() {
        this.sensorValueType = "-1";
        this.triggerDuration = "-1";
        this.thanType = -1;
        this.sensorType = -1;
    }

    /**
     * Each accessor reads or writes its field directly with no copying, validation or null check,
     * so a setter can store null or any int.
     */
    public String getMindId() {return mindId;}
    public void setMindId(String mindId) {this.mindId = mindId;}
    public String getMindName() {return mindName;}
    public void setMindName(String mindName) {this.mindName = mindName;}
    public String getSensorDeviceId() {return sensorDeviceId;}
    public void setSensorDeviceId(String sensorDeviceId) {this.sensorDeviceId = sensorDeviceId;}
    public String getSensorValueType() {return sensorValueType;}
    public void setSensorValueType(String sensorValueType) {this.sensorValueType = sensorValueType;}
    public String getSensorValueGThan() {return sensorValueGThan;}
    public void setSensorValueGThan(String sensorValueGThan) {this.sensorValueGThan = sensorValueGThan;}
    public String getTriggerDeviceId() {return triggerDeviceId;}
    public void setTriggerDeviceId(String triggerDeviceId) {this.triggerDeviceId = triggerDeviceId;}
    public String getTriggerSwitch() {return triggerSwitch;}
    public void setTriggerSwitch(String triggerSwitch) {this.triggerSwitch = triggerSwitch;}
    public String getTriggerDuration() {return triggerDuration;}
    public void setTriggerDuration(String triggerDuration) {this.triggerDuration = triggerDuration;}
    public String getSensorValueLThan() {return sensorValueLThan;}
    public void setSensorValueLThan(String sensorValueLThan) {this.sensorValueLThan = sensorValueLThan;}
    public String getSensorDeviceName() {return sensorDeviceName;}
    public void setSensorDeviceName(String sensorDeviceName) {this.sensorDeviceName = sensorDeviceName;}
    public String getTriggerDeviceName() {return triggerDeviceName;}
    public void setTriggerDeviceName(String triggerDeviceName) {this.triggerDeviceName = triggerDeviceName;}
    public String getMemo() {return memo;}
    public void setMemo(String memo) {this.memo = memo;}
    public int getTriggerImage() {return triggerImage;}
    public void setTriggerImage(int triggerImage) {this.triggerImage = triggerImage;}
    public String getTriggerTypeName() {return triggerTypeName;}
    public void setTriggerTypeName(String triggerTypeName) {this.triggerTypeName = triggerTypeName;}
    public int getConditionImage() {return conditionImage;}
    public void setConditionImage(int conditionImage) {this.conditionImage = conditionImage;}
    public String getTypeName() {return typeName;}
    public void setTypeName(String typeName) {this.typeName = typeName;}
    public String getUnit() {return unit;}
    public void setUnit(String unit) {this.unit = unit;}
    public int getThanType() {return thanType;}
    public void setThanType(int thanType) {this.thanType = thanType;}
    public int getSensorType() {return sensorType;}
    public void setSensorType(int sensorType) {this.sensorType = sensorType;}

}
