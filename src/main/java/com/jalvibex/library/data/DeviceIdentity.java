package com.jalvibex.library.data;

import java.util.Objects;

/**
 * What tells this device from another one; a stored identity that differs from the current one
 * means the app data was restored from a backup.
 */
public class DeviceIdentity {
    public String AndroidId;
    public String Manufacturer;
    public String Model;

    public DeviceIdentity(String androidId, String manufacturer, String model) {
        AndroidId = androidId;
        Manufacturer = manufacturer;
        Model = model;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceIdentity)) {
            return false;
        }
        DeviceIdentity other = (DeviceIdentity) o;
        return Objects.equals(AndroidId, other.AndroidId) && Objects.equals(Manufacturer, other.Manufacturer)
                && Objects.equals(Model, other.Model);
    }

    @Override
    public int hashCode() {
        return Objects.hash(AndroidId, Manufacturer, Model);
    }
}
