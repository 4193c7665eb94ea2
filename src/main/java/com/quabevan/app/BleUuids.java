/*
 * Holds constant UUIDs for standard Bluetooth Low Energy characteristics: heart rate, device
 * information, appearance, sensor location and battery. They sit in a nested holder class, so
 * callers refer to them as BleUuids.CharacteristicUuids.<name>.
 */
package com.quabevan.app;

import java.util.UUID;

public class BleUuids {

    //Unique universal IDs
    public static class CharacteristicUuids {
        /**
         * Each value follows the Bluetooth base UUID form: the 16-bit assigned number sits in the
         * first group, followed by the fixed suffix 0000-1000-8000-00805f9b34fb.
         */
        public static final UUID
                heartRateMeasurement = UUID
                .fromString("00002a37-0000-1000-8000-00805f9b34fb");
        public static final UUID
                manufacturerName = UUID
                .fromString("00002a29-0000-1000-8000-00805f9b34fb");
        public static final UUID modelNumber = UUID
                .fromString("00002a24-0000-1000-8000-00805f9b34fb");
        public static final UUID firmwareRevision = UUID
                .fromString("00002a26-0000-1000-8000-00805f9b34fb");
        public static final UUID appearance = UUID
                .fromString("00002a01-0000-1000-8000-00805f9b34fb");
        public static final UUID bodySensorLocation = UUID
                .fromString("00002a38-0000-1000-8000-00805f9b34fb");
        public static final UUID batteryLevel = UUID
                .fromString("00002a19-0000-1000-8000-00805f9b34fb");

    }
}
