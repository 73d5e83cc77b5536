// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import cn.wandersnail.commons.poster.ThreadMode;

/**
 * Builds the EasyBLE instance that EasyBLE.getInstance() then returns.
 */
public class EasyBLEBuilder {
    ScanConfiguration scanConfiguration;
    boolean observeAnnotationRequired = false;
    ThreadMode methodDefaultThreadMode = ThreadMode.MAIN;

    EasyBLEBuilder() {
    }

    public EasyBLEBuilder setScanConfiguration(ScanConfiguration scanConfiguration) {
        this.scanConfiguration = scanConfiguration;
        return this;
    }

    public EasyBLEBuilder setObserveAnnotationRequired(boolean observeAnnotationRequired) {
        this.observeAnnotationRequired = observeAnnotationRequired;
        return this;
    }

    public EasyBLEBuilder setMethodDefaultThreadMode(ThreadMode methodDefaultThreadMode) {
        this.methodDefaultThreadMode = methodDefaultThreadMode;
        return this;
    }

    /** Makes the instance and installs it as the singleton, releasing any earlier one. */
    public EasyBLE build() {
        return EasyBLE.install(this);
    }
}
