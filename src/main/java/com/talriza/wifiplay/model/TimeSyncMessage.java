/*
 * Holds a time-sync request that is built once and then only read, since it has getters but no
 * setters. The Builder collects a UUID and optional values: ports, a version tag, a MAC address, a
 * client name and a stereo value. build() copies every builder field into the private constructor.
 * The @SerializedName keys give each field a short JSON name when Gson handles the object, so
 * those keys, not the Java names, are the wire format.
 */
package com.talriza.wifiplay.model;

import com.google.gson.annotations.SerializedName;

public class TimeSyncMessage {
    @SerializedName("t")
    private String type = "msgRequestTimeSync";
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("ep")
    private int exceptionPort;
    @SerializedName("frp")
    private int fileReceiverPort;
    @SerializedName("spp")
    private int stopPartyPort;
    @SerializedName("vap")
    private int volumeAdjustPort;

    /**
     * Copies every builder field without checks, so a value set to null on the builder (for
     * example a null Type or MacAddress) reaches the message as null. The only null guard is the
     * one on the UUID in the Builder constructor.
     */
    private TimeSyncMessage(Builder builder) {
        this.uuid = builder.uuid;
        this.type = builder.type;
        this.exceptionPort = builder.exceptionPort;
        this.fileReceiverPort = builder.fileReceiverPort;
        this.stopPartyPort = builder.stopPartyPort;
        this.volumeAdjustPort = builder.volumeAdjustPort;
        this.versionTag = builder.versionTag;
        this.macAddress = builder.macAddress;
        this.instantPort = builder.instantPort;
        this.clientName = builder.clientName;
        this.clientStereo = builder.clientStereo;
    }

    public String getClientName() {
        return clientName;
    }

    public int getClientStereo() {
        return clientStereo;
    }

    public int getExceptionPort() {
        return exceptionPort;
    }

    public int getFileReceiverPort() {
        return fileReceiverPort;
    }

    public int getInstantPort() {
        return instantPort;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getStopPartyPort() {
        return stopPartyPort;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public int getVersionTag() {
        return versionTag;
    }

    public int getVolumeAdjustPort() {
        return volumeAdjustPort;
    }

    /**
     * These fields are declared after the getters but are still serialized. Renaming any
     * serialized key changes the format the receiving side must read.
     */
    @SerializedName("cvTag")
    private int versionTag;
    @SerializedName("mac")
    private String macAddress;
    @SerializedName("isp")
    private int instantPort;
    @SerializedName("cn")
    private String clientName;
    @SerializedName("cs")
    private int clientStereo;

    /**
     * Builder class for TimeSyncMessage.
     */
    public static class Builder {
        /**
         * uuid and macAddress start as empty strings, clientName starts null, and every int field
         * stays 0 until its setter is called.
         */
        private String uuid = "";
        private String type = "msgRequestTimeSync";
        private int exceptionPort;
        private int fileReceiverPort;
        private int stopPartyPort;
        private int volumeAdjustPort;
        private int versionTag;
        private String macAddress = "";
        private int instantPort;
        private String clientName;
        private int clientStereo;

        /**
         * Constructor for builder - mandatory params
         *
         * @param uuid - UUID; a null value keeps the empty default.
         */
        public Builder(String uuid) {
            if (uuid == null) return;
            this.uuid = uuid;
        }

        /**
         * Each setter stores its value and returns the same Builder, so calls chain in any order
         * and a repeated call keeps the last value.
         */
        public Builder ClientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder ClientStereo(int stereo) {
            this.clientStereo = stereo;
            return this;
        }

        public Builder ExceptionPort(int exceptionPort) {
            this.exceptionPort = exceptionPort;
            return this;
        }

        public Builder FileReceiverPort(int fileReceiverPort) {
            this.fileReceiverPort = fileReceiverPort;
            return this;
        } // End FileReceiverPort

        public Builder InstantPort(int instantPort) {
            this.instantPort = instantPort;
            return this;
        } // End InstantPort

        // Builder methods for setting rest of parameters - optional
        public Builder MacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Builder StopPartyPort(int stopPartyPort) {
            this.stopPartyPort = stopPartyPort;
            return this;
        }


        public Builder Type(String type) {
            this.type = type;
            return this;
        }

        public Builder VersionTag(int versionTag) {
            this.versionTag = versionTag;
            return this;
        } // End VersionTag

        public Builder VolumeAdjustPort(int volumeAdjustPort) {
            this.volumeAdjustPort = volumeAdjustPort;
            return this;
        }

        // Return the finally constructed TimeSyncMessage.
        public TimeSyncMessage build() {
            // Each call makes a new message from the builder's current values, so one builder can
            // produce several messages.
            return new TimeSyncMessage(this);
        }

    } // End Builder
} // End TimeSyncMessage class
