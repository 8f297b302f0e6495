/*
 * Holds one dynamic configuration record as public fields (dates, id, version, device type and a
 * list of key/value entries), each with a plain getter and setter. Nothing here validates or
 * converts values; every field starts at its Java default until it is set.
 */
package com.nortetec.worldscreen.phone.engine.data;

import java.util.List;

/**
 * @className    DynamicConfigsBody
 * @description  动态配置数据的body数据
 */

public class DynamicConfigsBody {

    public String CreateDate;
    public String Id;
    public String ModifyDate;
    public String Version;
    public List<ConfigInfo> ConfigList;
    public int DeviceType;
    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getModifyDate() {
        return ModifyDate;
    }

    public void setModifyDate(String modifyDate) {
        ModifyDate = modifyDate;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public List<ConfigInfo> getConfigList() {
        return ConfigList;
    }

    public void setConfigList(List<ConfigInfo> configList) {
        ConfigList = configList;
    }

    public int getDeviceType() {
        return DeviceType;
    }

    public void setDeviceType(int deviceType) {
        DeviceType = deviceType;
    }

    @Override
    public String toString() {
        // ConfigList is printed through the list's own toString, which calls ConfigInfo.toString
        // for each entry, so a whole body prints in one line.
        return "DynamicConfigsBody [CreateDate=" + CreateDate + ", Id=" + Id
                + ", ModifyDate=" + ModifyDate + ", Version=" + Version
                + ", DeviceType=" + DeviceType + ", ConfigList" + ConfigList + "]";
    }

    /**
     * Non-static inner class, so creating one with new needs an enclosing DynamicConfigsBody
     * instance; its Key and Value fields are package-private and reached from outside only through
     * the accessors.
     */
    public class ConfigInfo {
        String Key;
        String Value;

        public String getKey() {
            return Key;
        }

        public void setKey(String key) {
            Key = key;
        }

        public String getValue() {
            return Value;
        }

        public void setValue(String value) {
            Value = value;
        }

        @Override
        public String toString() {
            return "ConfigInfo [Key=" + Key + ", Value=" + Value + "]";
        }

    }
}
