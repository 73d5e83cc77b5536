/*
 * Plain mutable bean for one watering record. All three fields are strings, and
 * WaterHistoryAdapter shows them as stored, matching status against ON without regard to case.
 */
package cn.com.telnetor.entity;

/**
 * 浇水记录：时间、开关(K1..K4)、状态(ON/OFF)
 */
public class WaterHistory {

    private String time;
    private String switchId;
    private String status;

    public String getTime() {return time;}
    public void setTime(String time) {this.time = time;}
    public String getSwitchId() {return switchId;}
    public void setSwitchId(String switchId) {this.switchId = switchId;}
    public String getStatus() {return status;}
    public void setStatus(String status) {this.status = status;}
}
