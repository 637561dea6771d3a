/*
 * Four enums, each pairing a display label (returned by toString) with an integer code (returned
 * by getId). DeviceType and HasMic number their constants from 0 in declaration order. DeviceOp
 * numbers its constants from 1. Route uses bit values instead: apart from ROUTE_NONE at 0, each id
 * is a distinct power of two, so several routes can be ORed into one int without overlapping.
 */
package com.zalsalin.voice.dvcl;

class OpenSlesDeviceTypes {
    enum DeviceType {
        DEVICE_TYPE_BUILTIN("Built in", 0),
        DEVICE_TYPE_HEADSET_PLUG("Headset Plug", 1),
        DEVICE_TYPE_BLUETOOTH_SCO("Bluetooth SCO", 2),
        DEVICE_TYPE_USB_DEVICE("Usb Audio", 3),
        Device_TYPE_UNKNOWN("Unknown", 4);

        private String name;
        private int id;

        DeviceType(String name, int id) {
            this.name = name;
            this.id = id;
        }

        /**
         * For every DeviceType constant the id equals its ordinal, e.g. DEVICE_TYPE_USB_DEVICE
         * gives 3.
         */
        int getId() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    enum HasMic {
        HAS_MIC_NO("No", 0),
        HAS_MIC_YES("Yes", 1),
        HAS_MIC_UNKNOWN("Unknown", 2);

        private String name;
        private int id;

        HasMic(String name, int id) {
            this.name = name;
            this.id = id;
        }

        int getId() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    enum DeviceOp {
        DEVICE_OP_ADD("Add", 1),
        DEVICE_OP_REM("Rem", 2);

        private String name;
        private int id;

        DeviceOp(String name, int id) {
            this.name = name;
            this.id = id;
        }

        /**
         * Ids start at 1, so each id is ordinal() + 1: DEVICE_OP_REM gives 2, not 1.
         */
        int getId() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }    

    enum Route{
        ROUTE_NONE("none",0),
        /**
         * Ids are bit flags, not positions: 0x0020 is skipped, so ROUTE_USB_DEVICE has id 64 but
         * is only the seventh constant.
         */
        ROUTE_BUILTIN_EARPIECE("BUILTIN_EARPIECE", 0x0001),
        ROUTE_BUILTIN_SPEAKER("BUILTIN_SPEAKER", 0x0002),
        ROUTE_BLUETOOTH_SCO("BLUETOOTH_SCO", 0x0004),
        ROUTE_WIRED_HEADSET("WIRED_HEADSET", 0x0008),
        ROUTE_BLUETOOTH_A2DP("BLUETOOTH_A2DP", 0x0010),
        ROUTE_USB_DEVICE("USB_DEVICE", 0x0040);

        private String name;
        private int id;

        Route(String name, int id){
            this.name = name;
            this.id = id;
        }

        /**
         * Combine routes with bitwise OR; 0x0002 | 0x0008 gives 10 for speaker plus wired headset.
         */
        int getId() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }

    }

}
