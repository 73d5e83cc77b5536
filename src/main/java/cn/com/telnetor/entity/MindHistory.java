/*
 * One trigger event, with every value stored as a string, including numbers such as the switch
 * mask and the duration in seconds, which MindHistoryAdapter parses itself. Only sensorName and
 * deviceName have setters. The other fields come from deserialization and stay null when their key
 * is missing.
 */
package cn.com.telnetor.entity;

/**
 * 面板配置(联动)触发记录，由Gson按records/mind返回的键名填充；
 * sensorName和deviceName由界面按设备id补上
 */
public class MindHistory {

    private String sensorDeviceId;
    private String triggerDeviceId;
    private String sensorValueType;
    private String sensorValue;
    /**
     * Decimal bit mask of the triggered switches, lowest bit first.
     */
    private String triggerSwitch;
    /**
     * Duration in seconds, stored as a string.
     */
    private String triggerDuration;
    private String time;
    private String sensorName;
    private String deviceName;

    public String getSensorDeviceId() {return sensorDeviceId;}
    public String getTriggerDeviceId() {return triggerDeviceId;}
    public String getSensorValueType() {return sensorValueType;}
    public String getSensorValue() {return sensorValue;}
    public String getTriggerSwitch() {return triggerSwitch;}
    public String getTriggerDuration() {return triggerDuration;}
    public String getTime() {return time;}
    public String getSensorName() {return sensorName;}
    public void setSensorName(String sensorName) {this.sensorName = sensorName;}
    public String getDeviceName() {return deviceName;}
    public void setDeviceName(String deviceName) {this.deviceName = deviceName;}
}
