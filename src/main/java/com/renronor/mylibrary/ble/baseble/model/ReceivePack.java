package com.renronor.mylibrary.ble.baseble.model;

/**
 * A reply from the device, as Gson reads it: cd is the command, ve holds its result. The field
 * names are the JSON keys of R.string.cd and R.string.ve.
 */
public class ReceivePack {
    private int cd;
    private Value ve;

    public int getCmd() {
        return cd;
    }

    public Value getValue() {
        return ve;
    }

    public static class Value {
        private int code;

        public int getCode() {
            return code;
        }
    }
}
