/*
 * A Gson envelope that pairs a type string under key t with any payload under key d.
 */
package com.talriza.wifiplay.model;

import com.google.gson.annotations.SerializedName;

/**
 * 由类型和数据组成的简单消息。
 */
public class POJOMessage {

    @SerializedName(value = "t")
    public String type;

    @SerializedName(value = "d")
    public Object data;

    public POJOMessage(String _t,Object _d){
        type = _t;
        data = _d;
    }}
