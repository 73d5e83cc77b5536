/*
 * Data for one sensor curve: a type code, a display name, a unit and a list of points, each a
 * string map. type can be set here but has no getter. The other fields have both a getter and a
 * setter.
 */
package cn.com.telnetor.entity;

import java.util.List;
import java.util.Map;

/**
 * 传感器历史曲线：数据类型、名称、单位，以及每点的"value"和"time"
 */
public class SensorHistory {

    private int type;
    private String name;
    private String unit;
    private List<Map<String, String>> valueList;

    public void setType(int type) {this.type = type;}
    public String getName() {return name;}
    public void setName(String name) {this.name = name;}
    public String getUnit() {return unit;}
    public void setUnit(String unit) {this.unit = unit;}
    public List<Map<String, String>> getValueList() {return valueList;}
    public void setValueList(List<Map<String, String>> valueList) {this.valueList = valueList;}
}
