/*
 * Immutable description of a device model that can be added: icon resource, display name, sdkType
 * and type code. All four are set in the constructor and have getters only. GVCategoryAdapter
 * shows the icon and the name, and falls back to the type code when the name is empty.
 */
package cn.com.telnetor.entity;

/**
 * 可添加的设备型号：图标、名称、配网方式(sdkType)、设备类型编码
 */
public class DeviceType {

    private int icon;
    private String name;
    private int sdkType;
    private String type;

    public DeviceType(int icon, String name, int sdkType, String type) {
        this.icon = icon;
        this.name = name;
        this.sdkType = sdkType;
        this.type = type;
    }

    public int getIcon() {return icon;}
    public String getName() {return name;}
    public int getSdkType() {return sdkType;}
    public String getType() {return type;}
}
